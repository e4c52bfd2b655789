/*
 * Defines the content URIs, path segments, query and extra keys, call method names, column names
 * and row type codes that a content provider and its clients share. Every URI is derived from
 * BASE_URI, and each nested group appends one path segment to it. The helper methods append one
 * more segment, such as a user id or an email, to their group's URI. The Types codes are the
 * values the search list click listener switches on to decide how to handle a row.
 */
package com.velnenor.sonymap.provider;

import android.net.Uri;

public final class ProviderContract {
	
	/* default */ static final String AUTHORITY = "io.incubation.smartoffice.provider";
	/**
	 * All URIs below are built from this value, so a change to AUTHORITY moves every one of them,
	 * and it has to match the authority the provider is declared under.
	 */
	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public static interface Users {

		public static abstract class Contact {

			public static Uri getUri(final String userId) {
				// Inside Users, URI resolves to Users.URI, so a user id of "42" gives
				// BASE_URI/contacts/42.
				return URI.buildUpon().appendPath(userId).build();
			}
		}

		public static final String PATH = "contacts";
		public static final String LIMIT_PARAM_KEY = "limit";
		public static final Uri URI = BASE_URI.buildUpon().appendPath(PATH).build();

	}

	public static abstract class TagLinks {

		public static final String TAG_PATH = "tagslinks";
		public static final String PERSON_PATH = "personlinks";

		public static final Uri TAG_LINKS_URI = BASE_URI.buildUpon().appendPath(TAG_PATH).build();
		public static final Uri PERSON_LINKS_URI = BASE_URI.buildUpon().appendPath(PERSON_PATH)
				.build();

		public static Uri getPersonLinksUri(final String email) {
			// appendPath encodes the email as a single path segment, so characters such as '/'
			// cannot add further segments.
			return PERSON_LINKS_URI.buildUpon().appendPath(email).build();
		}

	}

	public static interface CallMethods {

		public static final String DEBUG_DUMP_SHARE_LOG = "DEBUG_DUMP_SHARE_LOG";

		/** @hide */
		public static final String CLEAR_SHOULD_POPULATE = "CLEAR_SHOULD_POPULATE";
	}

	public static interface Mixed {
		public static interface Cols {
			public static final String LAST_USED_TIME_STAMP = "last_used_time_stamp";

			public static final String PLACE_INDEX = "place_index";

			public static final String SIGN_IN_DATE = "sign_in_date";

			/**
			 * The Desk URI
			 */
			public static final String DESK_URI = "desk_uri";

			/**
			 * The id of the row
			 */
			public static final String _ID = "_id";

			public static final String USER_ID = "user_id";

			public static final String TYPE = "type";

			public static final String PERSON_NAME = "person";

			public static final String EMAIL_ADDRESS = "email";

			public static final String TAG_NAME = "tag";

			public static final String FAVORITE = "favorite";
			
			public static final String HEADER_NAME = "header";
		}

		public static interface Types {
			/**
			 * These are int codes for the TYPE column, and they are also stored in
			 * SearchViewTag.mItemType.
			 */
			public static final int TYPE_PERSON = 0;
			public static final int TYPE_TAG = 1;
			public static final int TYPE_HEADER = 2;
			public static final int TYPE_PLACE = 3;
			public static final int TYPE_PLACE_MORE = 4;
		}

		public static interface Extras {
			public static final String IS_RECENT_EXTRA = "isRecent";
			public static final String PLACES_EXTRA = "placeExtra";
			public static final String PLACES_SHOW_NUMBER_EXTRA = "placesShowNumberExtra";
		}

		public static final String MIX_PATH = "mixed";
		public static final Uri MIXED_URI = BASE_URI.buildUpon().appendPath(MIX_PATH).build();

		public static final String PARAM_STRIP_MODE = "stripmode";
	}

	public static interface Tags {

		public static final String EXTRA_SEARCH_STRING = "s";

		/** @hide */
		public static final String PARAM_INEXACT = "inexact";

		public static final String TAG_PATH = "tags";
		public static final Uri TAGS_URI = BASE_URI.buildUpon().appendPath(TAG_PATH).build();

	}

	public static interface TagUserJoin {
		public static final String PATH = "taguserjoin";
		public static final Uri URI = BASE_URI.buildUpon().appendPath(PATH).build();
	}

}
