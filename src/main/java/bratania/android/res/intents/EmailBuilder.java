package bratania.android.res.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.res.Res;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * {@linkplain Intent} builder for sending emails.
 */
public class EmailBuilder extends ActivityBuilder {

    /**
     * Creates new email builder.
     *
     * @param context
     *         context.
     */
    public EmailBuilder(@NonNull Context context) {
        // With ACTION_SEND, the MIME type message/rfc822 limits matching apps to ones that accept
        // email messages.
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }// EmailBuilder()

    /**
     * Adds more email-addresses to the recipient list. Existing addresses will be kept.
     *
     * @param recipients
     *         the addresses to be added. If this parameter is {@code null} or empty, this method does nothing.
     * @param <T>
     *         type of builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailBuilder> T addRecipients(@Nullable String... recipients) {
        // Returns early on null or empty input so an existing recipient list is not replaced.
        if (recipients == null || recipients.length == 0) return (T) this;
        final String[] existingRecipients = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (existingRecipients != null) {
            // Existing addresses come first and the new ones follow. For example, 2 existing plus
            // 3 new gives a 5-element array, with the new ones starting at index 2.
            final String[] newRecipients = new String[recipients.length + existingRecipients.length];
            System.arraycopy(existingRecipients, 0, newRecipients, 0, existingRecipients.length);
            System.arraycopy(recipients, 0, newRecipients, existingRecipients.length, recipients.length);
            recipients = newRecipients;
        }
        return setRecipients(recipients);
    }// addRecipients()

    /**
     * Sets {@link Intent#EXTRA_TEXT}.
     *
     * @param content
     *         the content.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailBuilder> T setContent(@Nullable CharSequence content) {
        getIntent().putExtra(Intent.EXTRA_TEXT, content);
        return (T) this;
    }// setContent()

    /**
     * Sets {@link Intent#EXTRA_HTML_TEXT}. The {@link #setContent(CharSequence)} should provide a plain-text to display
     * if the desired application does not support HTML.
     *
     * @param htmlContent
     *         the html content. {@code null} means removing the content.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailBuilder> T setHtmlContent(@Nullable CharSequence htmlContent) {
        getIntent().putExtra(Intent.EXTRA_HTML_TEXT, htmlContent);
        return (T) this;
    }// setHtmlContent()

    /**
     * Sets {@link Intent#EXTRA_EMAIL}.
     *
     * @param recipients
     *         the addresses as strings.
     * @param <T>
     *         type of builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailBuilder> T setRecipients(@Nullable String... recipients) {
        // if recipients is {@code null}, put it also. It helps to remove existing extra to reset the list.
        getIntent().putExtra(Intent.EXTRA_EMAIL, recipients);
        return (T) this;
    }// setRecipients()

    /**
     * Sets {@link Intent#EXTRA_SUBJECT}.
     *
     * @param subject
     *         the subject of email.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailBuilder> T setSubject(@Nullable CharSequence subject) {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);
        return (T) this;
    }// setSubject()

    @Override
    public void start() {
        try {
            // Catches ActivityNotFoundException, thrown when no installed app handles the email
            // intent, and logs it instead of letting it reach the caller.
            super.start();
        } catch (ActivityNotFoundException e) {
            Log.e(Res.TAG, e.getMessage(), e);
        }
    }// start()

}
