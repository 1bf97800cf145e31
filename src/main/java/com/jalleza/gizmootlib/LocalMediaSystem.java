/*
 * Answers a media host's requests from the Android MediaStore: photo buckets and their photos,
 * plus songs, albums, artists, genres, playlists and text searches on music. query() stores the
 * request and starts a worker thread that runs the same photo or music query twice, first on
 * internal storage and then on external. Each result row is passed to GizmootMgr as a run of
 * attributes under a shared, growing queryIndex, and progress and the final outcome are posted to
 * the UI thread through queryCompleted. Every ID handed out is a storage letter, 'I' or 'E',
 * followed by the numeric row ID. getPhotoThumbnail, getMusicURI, getPhotoURI and readMedia take
 * that letter back off to build Uris or to stream the file's bytes.
 */
package com.jalleza.gizmootlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class LocalMediaSystem implements GizmootMediaSystemDelegate
{
	/**
	 * queryCompleted sends a progress report each time queryIndex reaches a multiple of this
	 * number, such as 25, 50 or 75, while rows of the current cursor still remain.
	 */
	private static final int MIN_QUERY_RESULTS = 25;

	/**
	 * query() stores the item type and value here, and the worker thread's runnable reads them
	 * back, so both storage passes see the same request.
	 */
	private int queryItemType = 0;
	private String queryValue = null;
	/**
	 * query() sets this before it starts the worker, and the worker clears it once both passes
	 * end. While it is set, a new query() is refused with an error.
	 */
	private boolean queryInProgress = false;

	/**
	 * The UI runnable reads this field and not the method parameter, so its value is written just
	 * before the runnable is posted.
	 */
	private boolean querySuccess = false;

	/**
	 * Index of the next result slot across both storage passes. The external pass goes on
	 * numbering from where the internal pass stopped, so IDs from both passes share one list.
	 */
	private int queryIndex = 0;
	/**
	 * Count sent with each progress report. Each pass adds its cursor count, plus one for its end
	 * marker when another pass follows, and takes one off for each ignored row. The last pass then
	 * replaces it with queryIndex.
	 */
	private int queryTotNrOfItems = 0;

	
	// Returns the query Uri depending on API level
	private Uri getImageQueryUri(boolean internal)
	{
		// From API level 29 image Uris are built from the volume name. Below that level the fixed
		// internal and external constants are used, which point to the same tables.
		if (Build.VERSION.SDK_INT >= 29)
			return MediaStore.Images.Media.getContentUri(internal ? "internal" : "external");
		else
			return internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
	
	// Report query progress or completion on the UI thread
	private void queryCompleted(boolean success)
	{
		// The log entry is written whether or not an activity exists, but the UI report needs the
		// activity to post its runnable.
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		mgr.logDiag(success ? GizmootMgr.E_GDT_INFO : GizmootMgr.E_GDT_ERROR, "Local media query %s", success ? "succeeded" : "failed");
		if (mgr.activity != null) {
			querySuccess = success;
			mgr.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GizmootMgr mgr = GizmootMgr.getMgr(null);
					// Sends the success flag together with the current index and total. For
					// example, a report after 50 items carries queryIndex 50 and whatever total
					// has built up so far.
					mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_QUERY, null, null, querySuccess ? 1 : 0, 0, queryIndex, queryTotNrOfItems, 0, 0);
				}
			});
		}
	}
	
	// Execute a photo query on device storage
	private void queryPhotos(int itemType, String queryValue, boolean internal, boolean lastQuery)
	{
        // Result of the latest manager call. A value of 0 means success. Any other value ends the
        // row loop and skips the end-of-group marker.
        int mediaOp = 0;

        GizmootMgr mgr = GizmootMgr.getMgr(null);
		if (mgr.activity != null) {
			// The activity's locale date format. It turns DATE_TAKEN milliseconds into the
			// description text of each photo.
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mgr.activity);

			ContentResolver resolver = mgr.activity.getContentResolver();
			if (resolver != null) {
				Uri contentUri = null;
				ArrayList<String> projection = new ArrayList<String>();
				String selection = null;
				ArrayList<String> selectionArgs = new ArrayList<String>();
				String sortOrder = null;

				String columnId = null;
				String columnTitle = null;
				String columnMime = null;
				String columnDateTaken = null;
				String columnBucketName = null;

				// A photo list needs a bucket ID, taken from an earlier bucket listing, in
				// queryValue.
				if (itemType == GizmootMgr.E_GIT_PHOTO) {
					// Photos in a bucket
					if (queryValue != null) {
						contentUri = getImageQueryUri(internal);
						columnId = MediaStore.Images.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Images.Media.TITLE;
						projection.add(columnTitle);
						columnDateTaken = MediaStore.Images.Media.DATE_TAKEN;
						projection.add(columnDateTaken);
						columnMime = MediaStore.Images.Media.MIME_TYPE;
						projection.add(columnMime);
						columnBucketName = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
						projection.add(columnBucketName);
						projection.add(MediaStore.Images.Media.BUCKET_ID);
						sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
						selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
						// queryValue starts with a storage letter, so substring(1) leaves the bare
						// bucket ID. For example, "E123" selects bucket 123.
						selectionArgs.add(queryValue.substring(1));
					} else {
						// Returning here also skips the completion report at the end of this
						// method.
						return;
					}
				} else if (itemType == GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS) {
					// Photo buckets
					contentUri = getImageQueryUri(internal);
					// Buckets are read from the image table, which has one row per image, so a
					// bucket ID repeats. Sorting by BUCKET_ID puts the repeats next to each other
					// for the duplicate check below.
					columnId = MediaStore.Images.ImageColumns.BUCKET_ID;
					projection.add(columnId);
					columnTitle = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
					projection.add(columnTitle);
					sortOrder = MediaStore.Images.ImageColumns.BUCKET_ID + " ASC";
				} else {
					return;
				}
			
				if (projection.size() > 0) {
					String[] projectionArray = null;
					if (projection.size() > 0)
						projectionArray = projection.toArray(new String[projection.size()]);
					String[] selectionArgsArray = null;
					// An empty argument list is passed as null. This is the form
					// ContentResolver.query accepts when the selection has no placeholders.
					if (selectionArgs.size() > 0)
						selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

					Cursor cursor = null;

                    // A failing query is only logged. cursor stays null, so the pass takes the
                    // empty-result path.
                    try {
                        cursor = resolver.query(contentUri, projectionArray, selection, selectionArgsArray, sortOrder);
                    } catch (Exception e) {
                        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Photo query failed on device %s storage", internal ? "internal" : "external");
                    }
                    int nrOfRes = 0;
					if (cursor != null && cursor.moveToFirst()) {
						int columnIdIndex = -1;
						int columnTitleIndex = -1;
						int columnBucketNameIndex = -1;
						int columnDateTakenIndex = -1;
						int columnMimeIndex = -1;

						boolean ignore = false;
						// A prevBucketId of -1 means that no row of this cursor has been read yet.
						long bucketId, prevBucketId = -1;

						// Example: 30 internal rows plus 1 for the end marker, then 40 external
						// rows, gives a running total of 71 before the last pass replaces it.
						nrOfRes = cursor.getCount();
                        queryTotNrOfItems += nrOfRes;
                        if (!lastQuery)
                            ++queryTotNrOfItems;
						do {
							ignore = false;

							/////////////////////////////////////
							// Read all items from query
							/////////////////////////////////////

							// Read ID (bucket ID for photo buckets)
							if (columnIdIndex == -1)
								columnIdIndex = cursor.getColumnIndex(columnId);
							// The column index is looked up on the first row and reused for all
							// later rows. The photo ID and the bucket ID are read through the same
							// variable.
							bucketId = cursor.getLong(columnIdIndex);

							// Ignore if this is a duplicate bucket
							if (itemType == GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS) {
								// A row counts as a duplicate only when its bucket matches the
								// previous row's and this query has already reported at least one
								// item.
								if ((queryIndex > 0) && (prevBucketId != -1) && (bucketId == prevBucketId)) {
									ignore = true;
								}

								/*
								 * If still not ignored read the bucket display name and ignore any bucket
								 * without a name or with a name ending in "dpi"
								 */
								if (!ignore) {
									if (columnTitleIndex == -1)
										columnTitleIndex = cursor.getColumnIndex(columnTitle);
									String bucketName = cursor.getString(columnTitleIndex);
									if (bucketName == null)
										ignore = true;
									else {
										int len = bucketName.length();
										// A name such as "drawable-hdpi" is skipped. A name that
										// is exactly "dpi" has length 3 and is kept.
										if ((len > 3) && (bucketName.substring(len - 3).compareTo("dpi") == 0))
											ignore = true;
									}
								}
							}

							/////////////////////////////////////
							// Read items from query
							/////////////////////////////////////

							// Don't add any more items if we are ignoring this one...
							if (ignore) {
								// An ignored row lowers both this pass's count and the running
								// total, so progress reports match the items actually sent.
								--nrOfRes;
                                --queryTotNrOfItems;
                            } else {
								// Each item starts with an item-type attribute at its slot. The
								// ID, name, date and MIME attributes follow under the same
								// queryIndex.
								mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, itemType, 0);

								// Read ID
								if (mediaOp == 0) {
									// The ID is the storage letter plus the numeric ID, for
									// example "E42". For a bucket listing the number is the bucket
									// ID, which a later photo query with this value strips off
									// again.
									mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8((internal ? "I" : "E") + cursor.getLong(columnIdIndex)), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ID, 0, 0);
								}

								// Read title
								if ((mediaOp == 0) && (columnTitle != null)) {
									if (columnTitleIndex == -1)
										columnTitleIndex = cursor.getColumnIndex(columnTitle);
									// In a bucket listing the title column is the bucket name. For
									// a photo with a null TITLE, the bucket name and the 1-based
									// position are used instead, so queryIndex 2 in "Camera" gives
									// "Camera / 3".
									String title = cursor.getString(columnTitleIndex);
									if (title != null) {
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(title), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
									} else if (columnBucketName != null) {
										if (columnBucketNameIndex == -1)
											columnBucketNameIndex = cursor.getColumnIndex(columnBucketName);
										String bucketDispName = cursor.getString(columnBucketNameIndex);
										if (bucketDispName != null) {
											mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(String.format("%s / %d", bucketDispName, queryIndex + 1)), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
										}
									}
								}
								// Read date taken
								if ((mediaOp == 0) && (columnDateTaken != null)) {
									if (columnDateTakenIndex == -1)
										columnDateTakenIndex = cursor.getColumnIndex(columnDateTaken);
									long dateTaken = cursor.getLong(columnDateTakenIndex);
									// DATE_TAKEN is in milliseconds since the epoch. It is sent as
									// the description in the device's short date format.
									mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(dateFormat.format(new Date(dateTaken))), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_DESCRIPTION, 0, 0);
								}
								// Read mime type
								if ((mediaOp == 0) && (columnMime != null)) {
									if (columnMimeIndex == -1)
										columnMimeIndex = cursor.getColumnIndex(columnMime);
									String mimeType = cursor.getString(columnMimeIndex);
									if (mimeType != null) {
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mimeType), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_MIME_TYPE, 0, 0);
									}
								}

								// Next query index
								++queryIndex;

								// Send an update to the UI if we have multiple of the minimum results
								if ((queryIndex < nrOfRes) && ((queryIndex % MIN_QUERY_RESULTS) == 0))
									queryCompleted(mediaOp == 0);
							}

							// Remember bucket ID to check for duplicates
							prevBucketId = bucketId;

							// Process the next item (if op was successful)
						} while ((mediaOp == 0) && cursor.moveToNext());
					} else {
						// Empty result
						mediaOp = 0;
						mgr.logDiag(GizmootMgr.E_GDT_INFO, "Empty result for photo query on device %s storage", internal ? "internal" : "external");
					}
					// The cursor is also closed when moveToFirst finds no rows.
					if (cursor != null)
						cursor.close();


					/////////////////////////////////////
					// Add end of display group
					/////////////////////////////////////
					if ((mediaOp == 0) && (nrOfRes > 0)) {
						// An item-type value of 0 marks the end of the group. It is written at the
						// slot after the last item, and queryIndex is not advanced.
						mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, 0, 0);
					}

					/////////////////////////////////////
					// Update UI if this is the last photo query
					/////////////////////////////////////
					if (lastQuery) {
						// The last pass sets the final total to the number of slots used and then
						// sends the completion report.
						queryTotNrOfItems = queryIndex;
						queryCompleted(mediaOp == 0);
					}
				}
			}
		}
	}

	// Execute a music query on device storage
	private void queryMusic(int itemType, String queryValue, boolean internal, boolean lastQuery)
	{
		// Same structure as queryPhotos: choose the table and columns, walk the cursor attribute
		// by attribute, add an end marker, and report completion on the last pass.
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		if (mgr.activity != null) {
			ContentResolver resolver = mgr.activity.getContentResolver();
			if (resolver != null) {
				Uri contentUri = null;
				ArrayList<String> projection = new ArrayList<String>();
				String selection = null;
				ArrayList<String> selectionArgs = new ArrayList<String>();
				String sortOrder = null;

				String columnId = null;
				String columnTitle = null;
				String columnArtist = null;
				String columnAlbumId = null;
				String columnDuration = null;
				String columnMime = null;

				boolean isAlbum = false;
				boolean isArtist = false;

				// Item type reported with each result (songs unless a group list is queried)
				int resultType = GizmootMgr.E_GIT_ALL_SONGS;

				// Lists all songs, or a single song. With a value, the stripped value is the audio
				// row ID.
				if ((itemType == GizmootMgr.E_GIT_MUSIC) || (itemType == GizmootMgr.E_GIT_ALL_SONGS)) {
					// Audio Uris come from the fixed constants on every API level, unlike images.
					contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					columnId = MediaStore.Audio.Media._ID;
					projection.add(columnId);
					columnTitle = MediaStore.Audio.Media.TITLE;
					projection.add(columnTitle);
					columnArtist = MediaStore.Audio.Media.ARTIST;
					projection.add(columnArtist);
					columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
					projection.add(columnAlbumId);
					columnDuration = MediaStore.Audio.Media.DURATION;
					projection.add(columnDuration);
					columnMime = MediaStore.Audio.Media.MIME_TYPE;
					projection.add(columnMime);
					sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
                    // Without a value, only rows flagged IS_MUSIC are listed, so ringtones and
                    // other sounds are left out.
                    if (queryValue == null) {
						selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
					} else {
						selection = MediaStore.Audio.Media._ID + "= ?";
						selectionArgs.add(queryValue.substring(1));
					}
					resultType = itemType;
				} else if (itemType == GizmootMgr.E_GIT_ALL_MUSIC_GENRES) {
					if (queryValue == null) {
						contentUri = internal ? MediaStore.Audio.Genres.INTERNAL_CONTENT_URI : MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Genres._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Genres.NAME;
						projection.add(columnTitle);
						sortOrder = MediaStore.Audio.Genres.NAME + " ASC";
						resultType = itemType;
					} else {
						// Members.getContentUri takes a volume name and the genre ID, the ID being
						// the value without its storage letter.
						contentUri = MediaStore.Audio.Genres.Members.getContentUri(internal ? MediaStore.VOLUME_INTERNAL : MediaStore.VOLUME_EXTERNAL, Long.parseLong(queryValue.substring(1)));
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						projection.add(MediaStore.Audio.Media._ID);
						sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
						// With a value, genre type 13 lists the music rows among the members of
						// the genre whose ID is the stripped value. Results are reported as songs
						// (type 12).
						selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
					}
				} else if (itemType == GizmootMgr.E_GIT_ALL_MUSIC_ALBUMS) {
					if (queryValue == null) {
						contentUri = internal ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Albums._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Albums.ALBUM;
						projection.add(columnTitle);
						sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
						// The ARTIST name from Media also names the artist column of the albums
						// table, so album rows also get an artist attribute.
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						isAlbum = true;
						resultType = itemType;
					} else {
						contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
						// Songs of one album. The stripped value is an album ID from an earlier
						// album listing, so "E7" selects ALBUM_ID 7.
						selection = "(" + MediaStore.Audio.Media.IS_MUSIC + " = 1) AND (" + MediaStore.Audio.Media.ALBUM_ID + " = ?)";
						selectionArgs.add(queryValue.substring(1));
					}
				} else if (itemType == GizmootMgr.E_GIT_ALL_ARTISTS) {
					if (queryValue == null) {
						contentUri = internal ? MediaStore.Audio.Artists.INTERNAL_CONTENT_URI : MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Artists._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Artists.ARTIST;
						projection.add(columnTitle);
						sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";
						isArtist = true;
						resultType = itemType;
					} else {
						contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
						// Songs of one artist, chosen by ARTIST_ID from the stripped value of an
						// earlier artist listing.
						selection = "(" + MediaStore.Audio.Media.IS_MUSIC + " = 1) AND (" + MediaStore.Audio.Media.ARTIST_ID + " = ?)";
						selectionArgs.add(queryValue.substring(1));
					}
				} else if (itemType == GizmootMgr.E_GIT_SEARCH_MUSIC_ARTIST) {
					if (queryValue != null) {
						contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						sortOrder = MediaStore.Audio.Media.ARTIST + " ASC";
						selection = "(" + MediaStore.Audio.Media.IS_MUSIC + " = 1) AND (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)";
						// Search text keeps its first character and is wrapped in % wildcards, so
						// "bea" matches any artist containing it. It is passed as a bound argument
						// and never pasted into the selection.
						selectionArgs.add("%" + queryValue + "%");
					} else {
						return;
					}
                } else if (itemType == GizmootMgr.E_GIT_SEARCH_MUSIC_ALBUM) {
					if (queryValue != null) {
						contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						// Album search matches the album name but returns song rows, sorted by
						// album name.
						sortOrder = MediaStore.Audio.Media.ALBUM + " ASC";
						selection = "(" + MediaStore.Audio.Media.IS_MUSIC + " = 1) AND (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)";
						selectionArgs.add("%" + queryValue + "%");
					} else {
                        return;
                    }
                } else if (itemType == GizmootMgr.E_GIT_SEARCH_MUSIC_SONG) {
					if (queryValue != null) {
						contentUri = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Media._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Media.TITLE;
						projection.add(columnTitle);
						columnArtist = MediaStore.Audio.Media.ARTIST;
						projection.add(columnArtist);
						columnAlbumId = MediaStore.Audio.Media.ALBUM_ID;
						projection.add(columnAlbumId);
						columnDuration = MediaStore.Audio.Media.DURATION;
						projection.add(columnDuration);
						columnMime = MediaStore.Audio.Media.MIME_TYPE;
						projection.add(columnMime);
						sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
						selection = "(" + MediaStore.Audio.Media.IS_MUSIC + " = 1) AND (" + MediaStore.Audio.Media.TITLE + " LIKE ?)";
						selectionArgs.add("%" + queryValue + "%");
					} else {
                        return;
                    }
                } else if (itemType == GizmootMgr.E_GIT_ALL_PLAYLISTS) {
					if (queryValue == null) {
						contentUri = internal ? MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI : MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
						columnId = MediaStore.Audio.Playlists._ID;
						projection.add(columnId);
						columnTitle = MediaStore.Audio.Playlists.NAME;
						projection.add(columnTitle);
						sortOrder = MediaStore.Audio.Playlists.NAME + " ASC";
						resultType = itemType;
					} else {
						// Volume name for the playlist members table, chosen by the same internal
						// flag as the other Uris.
						String volume = internal ? MediaStore.VOLUME_INTERNAL : MediaStore.VOLUME_EXTERNAL;
						try {
							// The playlist ID is the stripped value. If parsing throws, nothing has
							// been added to the projection yet.
							contentUri = MediaStore.Audio.Playlists.Members.getContentUri(volume, Long.parseLong(queryValue.substring(1)));
							// Reported by the song's own ID (not the member row's), which
							// getMusicURI plays.
							columnId = MediaStore.Audio.Playlists.Members.AUDIO_ID;
							projection.add(columnId);
							columnTitle = MediaStore.Audio.Playlists.Members.TITLE;
							projection.add(columnTitle);
							columnArtist = MediaStore.Audio.Playlists.Members.ARTIST;
							projection.add(columnArtist);
							columnAlbumId = MediaStore.Audio.Playlists.Members.ALBUM_ID;
							projection.add(columnAlbumId);
							columnDuration = MediaStore.Audio.Playlists.Members.DURATION;
							projection.add(columnDuration);
							columnMime = MediaStore.Audio.Playlists.Members.MIME_TYPE;
							projection.add(columnMime);
							projection.add(MediaStore.Audio.Playlists.Members._ID);
							sortOrder = MediaStore.Audio.Playlists.Members.TITLE + " ASC";
							selection = MediaStore.Audio.Playlists.Members.IS_MUSIC + " = 1";
						} catch (Exception e) {
							// If parsing fails, the projection stays empty, so the query step
							// below is skipped along with the completion report of this pass.
							mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Music query for songs in a playlist failed", queryValue);
						}
					}
				} else {
					// An unsupported type returns without querying and without a report.
					return;
				}
			
				if (projection.size() > 0) {
					String[] projectionArray = null;
					if (projection.size() > 0)
						projectionArray = projection.toArray(new String[projection.size()]);
					String[] selectionArgsArray = null;
					if (selectionArgs.size() > 0)
						selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

					Cursor cursor = null;

                    try {
                        cursor = resolver.query(contentUri, projectionArray, selection, selectionArgsArray, sortOrder);
                    } catch (Exception e) {
                        mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Music query failed on device %s storage", internal ? "internal" : "external");
                    }

					// Media op result
					int mediaOp = 0;
					int nrOfRes = 0;
					if (cursor != null && cursor.moveToFirst()) {
						// This storage letter goes in front of every ID and album artwork ID that
						// this pass reports.
						String prefix = internal ? "I" : "E";

						int durationIndex = -1;
						int idIndex = -1;
						int titleIndex = -1;
						int artistIndex = -1;
						int albumIdIndex = -1;
						int mimeIndex = -1;
		
						boolean ignore = false;
						nrOfRes = cursor.getCount();
                        // Counting works as in the photo query: this pass's rows, plus one for the
                        // end marker when another pass follows.
                        queryTotNrOfItems += nrOfRes;
                        if (!lastQuery)
                            ++queryTotNrOfItems;
						do {
							// -1 means the query has no duration column, so no duration attribute
							// is sent and nothing is ignored by length.
							int seconds = -1;

							ignore = false;

							/////////////////////////////////////
							// Check for items to ignore
							/////////////////////////////////////
							// Ignore if the duration is less than 10 seconds
							if (columnDuration != null) {
								if (durationIndex == -1)
									durationIndex = cursor.getColumnIndex(columnDuration);
								long duration = cursor.getLong(durationIndex);
								// Duration is in milliseconds, and integer division cuts off the
								// fraction. 9,999 ms gives 9 seconds and the row is ignored, while
								// 10,000 ms gives 10 and the row is kept.
								seconds = (int) (duration / 1000);
								if (seconds < 10)
									ignore = true;
							}

							// Don't add any more items if we are ignoring this one...
							if (ignore) {
								// An ignored row lowers both counts, keeping progress reports in
								// step with the items sent.
								--nrOfRes;
                                --queryTotNrOfItems;
   							} else {
								// The type sent is resultType. Songs found under a genre, album,
								// artist, playlist or search are reported as songs, while group
								// listings keep their own type.
								mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, resultType, 0);

								// Read ID
								if ((mediaOp == 0) && (columnId != null)) {
									if (idIndex == -1)
										idIndex = cursor.getColumnIndex(columnId);
									// For playlist members, columnId is AUDIO_ID, so the reported
									// ID refers to the audio row and works with getMusicURI and
									// readMedia.
									mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(prefix + cursor.getLong(idIndex)), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ID, 0, 0);
								}
								// Read title
								if ((mediaOp == 0) && (columnTitle != null)) {
									if (titleIndex == -1)
										titleIndex = cursor.getColumnIndex(columnTitle);
									String title = cursor.getString(titleIndex);
									if (title != null) {
										// MediaStore's "<unknown>" placeholder is replaced only in
										// album and artist listings. Song titles keep it as it is.
										if (title.compareTo("<unknown>") == 0) {
											if (isAlbum) {
												title = "Unknown Album";
											} else if (isArtist) {
												title = "Unknown Artist";
											}
										}
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(title), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_NAME, 0, 0);
									}
								}

								// Read mime type
								if ((mediaOp == 0) && (columnMime != null)) {
									if (mimeIndex == -1)
										mimeIndex = cursor.getColumnIndex(columnMime);
									String mimeType = cursor.getString(mimeIndex);
									if (mimeType != null) {
										// Report Quicktime audio as MP3
										if (mimeType.compareTo("audio/quicktime") == 0) {
											mimeType = "audio/mp3";
										}
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mimeType), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_MIME_TYPE, 0, 0);
									}
								}
								// Read artist
								if ((mediaOp == 0) && (columnArtist != null)) {
									if (artistIndex == -1)
										artistIndex = cursor.getColumnIndex(columnArtist);
									String artist = cursor.getString(artistIndex);
									if (artist != null) {
										if (artist.compareTo("<unknown>") == 0) {
											artist = "Unknown Artist";
										}
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(artist), null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ARTIST, 0, 0);
									}
								}
								// Read album ID (to obtain artwork if album)
								if ((mediaOp == 0) && (columnAlbumId != null)) {
									if (albumIdIndex == -1)
										albumIdIndex = cursor.getColumnIndex(columnAlbumId);
									// Each row with an album ID costs one more query, made by
									// albumHasArtwork on the albums table.
									String albumId = cursor.getString(albumIdIndex);
									if (albumHasArtwork(albumId, internal)) {
										// The artwork is offered under the album ID with its
										// storage letter and the type image/jpeg. readMedia with
										// the cover-art type later decodes the file and encodes it
										// as JPEG to match.
										mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(prefix + albumId), mgr.stringToUTF8("image/jpeg"), 0, 0, queryIndex, GizmootMgr.E_GIAT_ARTWORK_MIME_TYPE, 0, 0);
									}
								}
								// Send duration
								if ((mediaOp == 0) && (seconds != -1)) {
									// Sends the whole seconds worked out above as an integer
									// attribute value.
									mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_DURATION, seconds, 0);
								}
								// Next query index
								++queryIndex;

								// Send an update to the UI if we have multiple of the minimum results
								if ((queryIndex < nrOfRes) && ((queryIndex % MIN_QUERY_RESULTS) == 0))
									queryCompleted(mediaOp == 0);
							}
							// Process the next item (if op was successful)
						} while ((mediaOp == 0) && cursor.moveToNext());
					} else {
						// Empty result
						mediaOp = 0;
						mgr.logDiag(GizmootMgr.E_GDT_INFO, "Empty result for music query on device %s storage", internal ? "internal" : "external");
					}
					if (cursor != null)
						cursor.close();


					/////////////////////////////////////
					// Add end of display group
					/////////////////////////////////////
					if ((mediaOp == 0) && (nrOfRes > 0)) {
						// End-of-group marker, written at the next free slot without advancing
						// queryIndex, as in the photo query.
						mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_QUERY_ITEM_ATTR, GizmootMgr.E_GVOT_ADD, null, null, 0, 0, queryIndex, GizmootMgr.E_GIAT_ITEM_TYPE, 0, 0);
					}

					/////////////////////////////////////
					// Update UI if this is the last music query
					/////////////////////////////////////
					if (lastQuery) {
						// The final total is the number of slots used, and the completion report
						// follows.
						queryTotNrOfItems = queryIndex;
						queryCompleted(mediaOp == 0);
					}
				}
			}
		}
	}
	
	// Retrieve a photo thumbnail
	@Override
	public Bitmap getPhotoThumbnail(String mediaId)
	{
		// Returns null when the ID is null, when there is no activity, or when the lookup throws.
		Bitmap thumbnail = null;
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		if ((mediaId != null) && (mgr.activity != null)) {
			ContentResolver resolver = mgr.activity.getContentResolver();
			if (resolver != null) {
                try {
                    // The storage letter is dropped and not used here. Only the numeric image ID
                    // is passed on, and MICRO_KIND asks for the smallest thumbnail kind.
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.parseLong(mediaId.substring(1)), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                } catch(Exception e) {
                    GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem getting photo thumbnail for media ID", mediaId);
                }
			}
		}
		return thumbnail;
	}
	
	// Retrieve music URI
	@Override
	public Uri getMusicURI(String mediaId)
	{
		Uri uri = null;
		if (mediaId != null) {
            // Device storage
            try {
                // An 'I' selects internal audio, and any other first letter selects external. For
                // example, "E42" gives the external audio Uri with 42 appended, and a non-numeric
                // remainder is logged and gives null.
                uri = ContentUris.withAppendedId((mediaId.charAt(0) == 'I') ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId.substring(1)));
            } catch (Exception e) {
                GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem getting music URI for media ID", mediaId);
            }
		}
		return uri;
	}
	
	// Retrieve photo URI
	@Override
	public Uri getPhotoURI(String mediaId, int resType)
	{
		Uri uri = null;
		if (mediaId != null) {
			// A resType of 1 treats the ID as an image row. Any other value treats it as an album
			// ID and returns a file Uri for that album's art.
			if (resType == 1) {
                // Device storage
                try {
                    uri = ContentUris.withAppendedId(getImageQueryUri(mediaId.charAt(0) == 'I'), Long.parseLong(mediaId.substring(1)));
                } catch (Exception e) {
                    GizmootMgr.getMgr(null).logDiag(GizmootMgr.E_GDT_ERROR, "Problem getting photo URI for media ID", mediaId);
                }
			} else {
				// First get the content URI for the ID and the album art file name
				Uri contentUri = (mediaId.charAt(0) == 'I') ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				// The ALBUM_ART column holds a file path, which is turned into a file Uri when it
				// is present.
				Cursor cursor = GizmootMgr.getMgr(null).activity.getContentResolver().query(contentUri, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "= ?", new String[] { mediaId.substring(1) }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String albumArtFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
						if (albumArtFileName != null)
							uri = Uri.fromFile(new File(albumArtFileName));
					}
					cursor.close();
				}
			}
		}
		return uri;
	}

	// Checks if a music album has artwork, treating any exception as no artwork
	private boolean albumHasArtwork(String id, boolean internal)
	{
		// True only when the album row exists and its ALBUM_ART is not null. Whether that file
		// exists is not checked.
		boolean hasArtwork = false;
		if (id != null) {
			try {
				// First get the content URI for the ID and the album art file name
				Uri contentUri = internal ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				// The id here has no storage letter; the caller passes the raw album ID and the
				// internal flag separately.
				Cursor cursor = GizmootMgr.getMgr(null).activity.getContentResolver().query(contentUri, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "= ?", new String[] { id }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String albumArtFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
						if (albumArtFileName != null)
							hasArtwork = true;
					}
					cursor.close();
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
		return hasArtwork;
	}

	// Read a photo or music track file
	@Override
	public int readMedia(String mediaId, int resType)
	{
		InputStream inSt = null;

		// Starts at 1, so any path that never reaches the closing send returns failure.
		int mediaOp = 1;
		GizmootMgr mgr = GizmootMgr.getMgr(null);
		// The lock value is set to 1 on entry and set back to 0 just before returning.
		mgr.setValue(GizmootMgr.E_GVT_AMS_LOCK, null, 1, 0, 0);
		if ((mediaId != null) && (mgr.activity != null)) {
			ContentResolver resolver = mgr.activity.getContentResolver();
			if (resolver != null) {
				// Get the file name and media size
				if (resType == GizmootMgr.E_GMT_MUSIC) {
					// First get music file name
					Uri contentUri = (mediaId.charAt(0) == 'I') ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					// The DATA column gives the path of the file on disk, which is then read
					// directly.
					Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + "= ?", new String[] { mediaId.substring(1) }, null);
					if (cursor != null && cursor.moveToFirst()) {
						String musicFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
						if (musicFileName != null) {
							File musicFile = new File(musicFileName);
							if (musicFile.exists()) {
								try {
									inSt = new FileInputStream(musicFile);
									// Chunks of up to 10240 bytes are each sent with their length
									// and the whole file size. A 25,000-byte file usually goes out
									// as 10240, 10240 and 4520 bytes before the closing call.
									byte[] buf = new byte[10240];
									int size = (int) musicFile.length();
									int chunkSize = inSt.read(buf);
									while (chunkSize != -1) {
										mgr.doOperationOnValue(GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mediaId), buf, 0, chunkSize, 0, size, 0, resType);
										chunkSize = inSt.read(buf);
									}
									// Last block has size 0
									mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mediaId), null, 0, 0, 1, size, 0, resType);
									if (mediaOp == 0)
										mgr.logDiag(GizmootMgr.E_GDT_INFO, "Finished reading music file '%s' on device", musicFileName);
								} catch (IOException e) {
									mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem reading music file '%s' on device", musicFileName);
								}
                                finally {
									try {
										inSt.close();
									} catch (Exception e) {
										// If close fails, the result becomes 1 even when the data
										// was sent successfully.
										mediaOp = 1;
									}
								}
							} else {
								mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Music file '%s' doesn't exist on device", musicFileName);
							}
						}
					} else {
						mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Music '%s' not found on device", mediaId);
					}
					if (cursor != null)
						cursor.close();
				} else if (resType == GizmootMgr.E_GMT_PHOTO) {
					// First get photo file name and size
					Cursor cursor = resolver.query(getImageQueryUri(mediaId.charAt(0) == 'I'), new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + "= ?", new String[] { mediaId.substring(1) }, null);
					if (cursor != null && cursor.moveToFirst()) {
						String photoFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						if (photoFileName != null) {
							File photoFile = new File(photoFileName);
							if (photoFile.exists()) {
								try {
									inSt = new FileInputStream(photoFile);
									byte[] buf = new byte[10240];
									// The size is cast to int and sent with every chunk, as with
									// music files.
									int size = (int) photoFile.length();
                                    int chunkSize = inSt.read(buf);
                                    while (chunkSize != -1) {
                                        mgr.doOperationOnValue(GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mediaId), buf, 0, chunkSize, 0, size, 0, resType);
                                        chunkSize = inSt.read(buf);
                                    }
                                    // Last block has size 0
                                    mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mediaId), null, 0, 0, 1, size, 0, resType);
                                    if (mediaOp == 0)
                                        mgr.logDiag(GizmootMgr.E_GDT_INFO, "Finished reading photo file '%s' on device", photoFileName);
								} catch (IOException e) {
									mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Problem reading photo file '%s' on device", photoFileName);
								}
                                finally {
									try {
										inSt.close();
									} catch (Exception e) {
										mediaOp = 1;
									}
								}
							} else {
								mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Photo file '%s' doesn't exist on device", photoFileName);
							}
						}
					} else {
						mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Photo '%s' not found on device", mediaId);
					}
					if (cursor != null)
						cursor.close();
				} else if (resType == GizmootMgr.E_GMT_MUSIC_COVER_ART) {
					// First get the content URI for the album cover file name
					Uri contentUri = (mediaId.charAt(0) == 'I') ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
					// Looks up cover art by album ID, the same ID sent earlier with the artwork
					// MIME type attribute.
					Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "= ?", new String[] { mediaId.substring(1) }, null);
					// Only if we have the ID and album art file name can the artwork be loaded and forwarded
					if (cursor != null && cursor.moveToFirst()) {
						String albumArtFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
						if (albumArtFileName != null) {
							// The decoded image is encoded again as JPEG and sent in a single
							// call. That call sets the end flag to 1 and carries the full length
							// as both chunk size and total.
							Bitmap artwork = BitmapFactory.decodeFile(albumArtFileName);
							if (artwork != null) {
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								artwork.compress(Bitmap.CompressFormat.JPEG, 0, os);
								byte[] buf = os.toByteArray();
								mediaOp = mgr.doOperationOnValue(GizmootMgr.E_GVT_MEDIA_FILE, GizmootMgr.E_GVOT_ADD, mgr.stringToUTF8(mediaId), buf, 0, buf.length, 1, buf.length, 0, resType);
								if (mediaOp == 0) {
									mgr.logDiag(GizmootMgr.E_GDT_INFO, "Finished reading music cover art file '%s' on device", albumArtFileName);
								}
							}
						}
					} else {
						mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Music album '%s' not found on device", mediaId);
					}
					if (cursor != null)
						cursor.close();
				}
			}
		}
		// The lock is released on every path that returns normally.
		mgr.setValue(GizmootMgr.E_GVT_AMS_LOCK, null, 0, 0, 0);
		return mediaOp;
	}

	// Query local media files
	@Override
	public int query(int itemType, String queryValue)
	{
		int ret = 0;

		GizmootMgr mgr = GizmootMgr.getMgr(null);
		// The lock is held only while the request is checked and the worker started, not while the
		// query runs.
		mgr.setValue(GizmootMgr.E_GVT_AMS_LOCK, null, 1, 0, 1);

		// A new query can only be run if the existing one is complete
		if (!queryInProgress) {
			// Store the query type and value and start the query on a background thread
			switch (itemType) {
				case GizmootMgr.E_GIT_ALL_PHOTO_ALBUMS:
				case GizmootMgr.E_GIT_PHOTO:
					// The request is stored in fields so the worker's runnable reads the same type
					// and value.
					queryItemType = itemType;
					this.queryValue = queryValue;
					queryInProgress = true;
					queryIndex = 0;
					queryTotNrOfItems = 0;
					// Execute query
					new Thread(new Runnable() { public void run() {
						// The internal pass runs first with lastQuery false and the external pass
						// second with true. Only the second pass sets the final total and sends
						// the completion report.
						queryPhotos(queryItemType, LocalMediaSystem.this.queryValue, true, false);
						queryPhotos(queryItemType, LocalMediaSystem.this.queryValue, false, true);
						// Cleared after both passes, whether they succeeded or not.
						queryInProgress = false;
					}}).start();
					// Busy means the results arrive asynchronously through queryCompleted.
					ret = GizmootMgr.E_RC_BUSY;
					break;

                case GizmootMgr.E_GIT_MUSIC:
                case GizmootMgr.E_GIT_ALL_ARTISTS:
                case GizmootMgr.E_GIT_ALL_MUSIC_ALBUMS:
                case GizmootMgr.E_GIT_ALL_SONGS:
                case GizmootMgr.E_GIT_ALL_MUSIC_GENRES:
				case GizmootMgr.E_GIT_ALL_PLAYLISTS:
				case GizmootMgr.E_GIT_SEARCH_MUSIC_ARTIST:
				case GizmootMgr.E_GIT_SEARCH_MUSIC_ALBUM:
				case GizmootMgr.E_GIT_SEARCH_MUSIC_SONG:
					queryItemType = itemType;
					this.queryValue = queryValue;
					queryInProgress = true;
					queryIndex = 0;
					queryTotNrOfItems = 0;
					// Execute query
					new Thread(new Runnable() { public void run() {
						queryMusic(queryItemType, LocalMediaSystem.this.queryValue, true, false);
						queryMusic(queryItemType, LocalMediaSystem.this.queryValue, false, true);
						queryInProgress = false;
					}}).start();
					// As with photos, results arrive later through queryCompleted.
					ret = GizmootMgr.E_RC_BUSY;
					break;
					
				default:
					// An unsupported type leaves queryInProgress and the counters unchanged.
					ret = GizmootMgr.E_RC_ERROR;
					break;
			}
		} else {
			mgr.logDiag(GizmootMgr.E_GDT_ERROR, "Media query cannot be executed because another query is running", null);
			// An error is returned both when busy and when the type is unknown.
			ret = GizmootMgr.E_RC_ERROR;
		}
		// The lock is released here while the worker thread may still be querying.
		mgr.setValue(GizmootMgr.E_GVT_AMS_LOCK, null, 0, 0, 0);
		return ret;
	}
}
