package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.net.Uri;

import bratania.android.underdogs.Api;

import java.util.ArrayList;

/**
 * 
 * @see SimpleProvider
 */
abstract public class ReadOnlyProvider extends SimpleProvider
{

    /**
     * This is not allowed.
     * 
     * @return always {@code null}.
     */
    @Override
    final public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
    {
        // Each modifier entry point is final so a subclass cannot reopen writes; the only switch
        // left is whether to throw or to quietly do nothing.
        if (shouldThrowExceptionForModifierMethods())
            throw new UnsupportedOperationException();
        // Returning null tells the caller no operation was applied.
        return null;
    }

    /**
     * This is not allowed.
     * 
     * @return always {@code 0}.
     */
    @TargetApi(8)
    @Override
    final public int bulkInsert(Uri uri, ContentValues[] values)
    {
        if (shouldThrowExceptionForModifierMethods())
            throw new UnsupportedOperationException();
        return 0;
    }

    /**
     * This is not allowed.
     * 
     * @return always {@code 0}.
     */
    @Override
    final public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        if (shouldThrowExceptionForModifierMethods())
            throw new UnsupportedOperationException();
        return 0;
    }

    /**
     * This is not allowed.
     * 
     * @return always {@code null}.
     */
    @TargetApi(8)
    @Override
    final public Uri insert(Uri uri, ContentValues values)
    {
        if (shouldThrowExceptionForModifierMethods())
            throw new UnsupportedOperationException();
        return null;
    }

    /**
     * This is called by
     * {@link #update(Uri, ContentValues, String, String[]) update},
     * {@link #delete(Uri, String, String[]) delete},
     * {@link #insert(Uri, ContentValues) insert},
     * {@link #bulkInsert(Uri, ContentValues[]) bulkInsert} and
     * {@link #applyBatch(ArrayList) applyBatch} to decide whether they throw
     * {@link UnsupportedOperationException}.
     * <p>
     * It returns {@code false} by default. Child-class can override it to
     * change the behavior if needed.
     * 
     * @return {@code false} by default.
     */
    public boolean shouldThrowExceptionForModifierMethods()
    {
        // With false, writes are silently ignored and callers only see null or 0 results.
        return false;
    }

    /**
     * This is not allowed.
     * 
     * @return always {@code 0}.
     */
    @Api(level = android.os.Build.VERSION_CODES.FROYO)
    @TargetApi(8)
    @Override
    final public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        if (shouldThrowExceptionForModifierMethods())
            throw new UnsupportedOperationException();
        return 0;
    }

    @Override
    public boolean onCreate()
    {
        super.onCreate();
        // The parent's result is ignored and creation is always reported as successful, after the
        // contracts have been set up by the parent.
        return true;
    }
}
