package bratania.android.simpleprovider.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Applies batches of {@link ContentProviderOperation}s to a provider's authority, one intent
 * after another, off the caller's thread.
 */
public class CPOExecutor extends BaseIntentService {

    private static final String CLASSNAME = CPOExecutor.class.getName();

    public static final String ACTION_BATCH_OPERATIONS = CLASSNAME + ".BATCH_OPERATIONS";

    /**
     * {@code String}: the authority the operations are applied to.
     */
    public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";

    /**
     * {@code ArrayList<ContentProviderOperation>}: the operations, in order.
     */
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    public CPOExecutor() {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Null intents and other actions are ignored.
        if (intent == null || !ACTION_BATCH_OPERATIONS.equals(intent.getAction())) return;

        final String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        final ArrayList<ContentProviderOperation> operations
                = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        // A missing authority or an empty batch makes no provider call.
        if (authority == null || operations == null || operations.isEmpty()) return;

        try {
            // The whole list goes in one applyBatch call; a failure is only logged, and the intent
            // is not retried.
            getContentResolver().applyBatch(authority, operations);
        } catch (Exception e) {
            Log.e(CLASSNAME, e.getMessage(), e);
        }
    }

    /**
     * Builds the intent that starts {@link CPOExecutor} (or a subclass of it).
     */
    public static class IntentBuilder extends ServiceBuilder {

        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        public IntentBuilder(@NonNull Context context, @Nullable Class<? extends CPOExecutor> serviceClass,
                             @NonNull String action) {
            // Null runs the batch on CPOExecutor itself.
            super(context, serviceClass != null ? serviceClass : CPOExecutor.class);
            setAction(action);
        }

        /**
         * A builder for a batch of operations on {@code authority}.
         *
         * @param serviceClass the executor service, {@code null} for {@link CPOExecutor} itself.
         */
        @NonNull
        public static IntentBuilder newBatchOperations(@NonNull Context context,
                                                       @Nullable Class<? extends CPOExecutor> serviceClass,
                                                       @NonNull String authority) {
            final IntentBuilder builder = new IntentBuilder(context, serviceClass, ACTION_BATCH_OPERATIONS);
            // Set once here; the operations extra is filled by addOperations.
            builder.getIntent().putExtra(EXTRA_AUTHORITY, authority);
            return builder;
        }

        @NonNull
        public IntentBuilder addOperations(@NonNull ContentProviderOperation... operations) {
            return addOperations(Arrays.asList(operations));
        }

        @NonNull
        public IntentBuilder addOperations(@NonNull Collection<? extends ContentProviderOperation> operations) {
            this.operations.addAll(operations);
            // The extra is put again with the whole accumulated list, so repeated calls append and
            // the intent always carries every operation added so far, in order.
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, this.operations);
            return this;
        }
    }
}
