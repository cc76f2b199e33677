/*
 * Static factories that return a ContentProviderOperation.Builder for assert-query, delete, insert
 * and update operations, plus one helper that gathers finished operations into a list. Overloads
 * taking more arguments delegate to ones taking fewer, so every path ends at a single
 * ContentProviderOperation factory call and then chains withValues and withSelection on the same
 * builder. Callers still call build() on each builder themselves, then pass the results to
 * newOperations, whose list suits ContentResolver.applyBatch.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper class to create content provider operations (CPO) faster, easier.
 *
 * @see ContentProviderOperation.Builder
 * @see ContentProviderOperation
 */
public final class CPOBuilder {

  /**
   * The private constructor keeps the class from being instantiated, because all of its members
   * are static.
   */
  private CPOBuilder() {
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri) {
    // This is the root of every assert-query overload; the others reach it and then add values or
    // a selection to the builder it returns.
    return ContentProviderOperation.newAssertQuery(uri);
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri, @NonNull final ContentValues valuesToMatch) {
    // Here the values are the column values the assertion expects to find in the rows the query
    // returns.
    return newAssertQuery(uri).withValues(valuesToMatch);
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri, @NonNull final String selection) {
    // The cast is needed because a bare null would match both the String[] and the ContentValues
    // three-argument overloads and would not compile; the cast picks the selection-args version.
    return newAssertQuery(uri, selection, (String[]) null);
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri,
                                                                @NonNull final String selection,
                                                                @NonNull final ContentValues valuesToMatch) {
    // Passing null as selectionArgs is unambiguous here, because only one four-argument overload
    // exists.
    return newAssertQuery(uri, selection, null, valuesToMatch);
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri,
                                                                @NonNull final String selection,
                                                                @Nullable final String[] selectionArgs) {
    // Selection arguments, when given, fill the question-mark placeholders in the selection in
    // order; null means the selection has no placeholders.
    return newAssertQuery(uri).withSelection(selection, selectionArgs);
  }

  /** @see ContentProviderOperation#newAssertQuery(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newAssertQuery(@NonNull final Uri uri,
                                                                @NonNull final String selection,
                                                                @Nullable final String[] selectionArgs,
                                                                @NonNull final ContentValues valuesToMatch) {
    // The values are set before the selection, but both end up on one builder, so the order of
    // these two calls does not change the operation.
    return newAssertQuery(uri, valuesToMatch).withSelection(selection, selectionArgs);
  }

  /** @see ContentProviderOperation#newDelete(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newDelete(@NonNull final Uri uri) {
    // This is the root of both delete overloads.
    return ContentProviderOperation.newDelete(uri);
  }

  /** @see ContentProviderOperation#newDelete(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newDelete(@NonNull final Uri uri, @NonNull final String selection) {
    // No cast is needed on null here, because newDelete has only one three-argument overload.
    return newDelete(uri, selection, null);
  }

  /** @see ContentProviderOperation#newDelete(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newDelete(@NonNull final Uri uri, @NonNull final String selection,
                                                           @Nullable final String[] selectionArgs) {
    return newDelete(uri).withSelection(selection, selectionArgs);
  }

  /** @see ContentProviderOperation#newInsert(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newInsert(@NonNull final Uri uri) {
    // This is the root of the insert overloads; an insert takes no selection, so none of them
    // offer one.
    return ContentProviderOperation.newInsert(uri);
  }

  /** @see ContentProviderOperation#newInsert(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newInsert(@NonNull final Uri uri, @NonNull final ContentValues values) {
    // With values supplied, the returned builder is ready to build; without them, the caller adds
    // values itself.
    return newInsert(uri).withValues(values);
  }

  /**
   * Quickly adds operations to an array list so that you can pass it to the method
   * {@link android.content.ContentResolver#applyBatch(String, ArrayList)}.
   */
  @NonNull
  public static ArrayList<ContentProviderOperation> newOperations(
          @Nullable final ContentProviderOperation... operations) {
    // A new list is created on each call, so the caller owns it and can append further operations
    // before applying the batch.
    final ArrayList<ContentProviderOperation> list = new ArrayList<>();
    // A null varargs array and an empty one both skip the copy and return an empty list rather
    // than failing.
    if (operations != null && operations.length > 0)
      Collections.addAll(list, operations);
    return list;
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri) {
    // This is the root of every update overload.
    return ContentProviderOperation.newUpdate(uri);
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri,
                                                           @NonNull final ContentValues values) {
    return newUpdate(uri).withValues(values);
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri,
                                                           @NonNull final String selection) {
    // As with newAssertQuery, the cast steers a null argument to the String[] overload instead of
    // the ContentValues one, which would otherwise be ambiguous.
    return newUpdate(uri, selection, (String[]) null);
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri,
                                                           @NonNull final String selection,
                                                           @NonNull final ContentValues values) {
    return newUpdate(uri, selection, null, values);
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri,
                                                           @NonNull final String selection,
                                                           @Nullable final String[] selectionArgs) {
    return newUpdate(uri).withSelection(selection, selectionArgs);
  }

  /** @see ContentProviderOperation#newUpdate(Uri) */
  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull final Uri uri,
                                                           @NonNull final String selection,
                                                           @Nullable final String[] selectionArgs,
                                                           @NonNull final ContentValues values) {
    // The builder from newUpdate(uri, values) already carries the values, and the selection is
    // then added to it; for example, a selection of "_id=?" with arguments {"5"} updates only the
    // row whose id is 5.
    return newUpdate(uri, values).withSelection(selection, selectionArgs);
  }

}
