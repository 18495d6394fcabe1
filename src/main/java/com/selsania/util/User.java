package com.selsania.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

/**
 * A user of the API: the logged-in one (Selsania.loggedInUser) or a stream's creator.
 *
 * Built from a login answer ("user_id" plus the profile fields), a profile, or a stream
 * "creator" object ("id", "name"). JSON keys read: "user_id" or "id", "display_name" or "name",
 * "real_name", "bio", "location", "website", "email", "twitter", "facebook", "image_url" and
 * "thumbnail_url". Profile edits go through a UserChangeTransaction.
 */
public class User {

	private String userID;
	private String displayName;
	private String fullName;
	private String about;
	private String location;
	private String website;
	private String email;
	private String twitter;
	private String facebook;
	private String imageURL;
	private String thumbnailURL;

	/** A user known only by ID, until its profile is loaded. */
	public User(String userID) {
		this.userID = userID;
	}

	public User(JSONObject json) {
		parse(json);
	}

	/**
	 * Takes every field from json; a field json lacks becomes null. The ID is kept when json
	 * carries none.
	 */
	public void parse(JSONObject json) {
		String id = string(json, "user_id");
		if (id == null)
			id = string(json, "id");
		if (id != null)
			userID = id;
		displayName = string(json, "display_name");
		if (displayName == null)
			displayName = string(json, "name");
		fullName = string(json, "real_name");
		about = string(json, "bio");
		location = string(json, "location");
		website = string(json, "website");
		email = string(json, "email");
		twitter = string(json, "twitter");
		facebook = string(json, "facebook");
		imageURL = string(json, "image_url");
		thumbnailURL = string(json, "thumbnail_url");
	}

	/** The value as a string, or null when the key is missing or JSON null. */
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public String getUserID() {
		return userID;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getAbout() {
		return about;
	}

	public String getLocation() {
		return location;
	}

	public String getWebsite() {
		return website;
	}

	public String getEmail() {
		return email;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void disconnectTwitter() {
		twitter = null;
	}

	public void disconnectFacebook() {
		facebook = null;
	}

	/**
	 * Loads the profile picture; onSuccess receives an android.graphics.Bitmap.
	 */
	public void getImage(final APIServices.ResponseCallback callback) {
		APIServices.getInstance().UserServices.loadPicture(imageURL, new APIServices.ResponseCallback() {

			@Override
			public void onSuccess(Object response) {
				byte[] data = (byte[]) response;
				Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (image == null)
					callback.onError(new IllegalArgumentException("Not an image: " + imageURL), response);
				else
					callback.onSuccess(image);
			}

			@Override
			public void onError(Throwable e, Object errorResponse) {
				callback.onError(e, errorResponse);
			}
		});
	}

	public UserChangeTransaction beginTransaction() {
		return new UserChangeTransaction();
	}

	@Override
	public String toString() {
		return "User[id=" + userID + ", name=" + displayName + ", fullName=" + fullName + ", email=" + email + "]";
	}

	/**
	 * Profile fields with a changed flag each, as APIServices.UserServices.updateProfile reads
	 * them: it sends the fields whose flag is set.
	 */
	public static class ChangeableUser {
		protected String userID;
		protected String fullName;
		protected String about;
		protected String location;
		protected String website;
		protected String email;
		protected boolean fullnameChanged;
		protected boolean aboutChanged;
		protected boolean locationChanged;
		protected boolean websiteChanged;
		protected boolean emailChanged;

		ChangeableUser() {
		}

		/** A copy of other's values and flags. */
		ChangeableUser(ChangeableUser other) {
			userID = other.userID;
			fullName = other.fullName;
			about = other.about;
			location = other.location;
			website = other.website;
			email = other.email;
			fullnameChanged = other.fullnameChanged;
			aboutChanged = other.aboutChanged;
			locationChanged = other.locationChanged;
			websiteChanged = other.websiteChanged;
			emailChanged = other.emailChanged;
		}

		public String getUserID() {
			return userID;
		}

		public String getFullName() {
			return fullName;
		}

		public boolean isFullnameChanged() {
			return fullnameChanged;
		}

		public String getAbout() {
			return about;
		}

		public boolean isAboutChanged() {
			return aboutChanged;
		}

		public String getLocation() {
			return location;
		}

		public boolean isLocationChanged() {
			return locationChanged;
		}

		public String getWebsite() {
			return website;
		}

		public boolean isWebsiteChanged() {
			return websiteChanged;
		}

		public String getEmail() {
			return email;
		}

		public boolean isEmailChanged() {
			return emailChanged;
		}
	}

	/**
	 * Pending edits of this user. A setter marks its field changed when the value differs;
	 * commit() sends the changed fields and clears their flags at once, so a second commit before
	 * the answer sends nothing twice. The answer puts the sent values into the User; a failure
	 * marks them pending again.
	 */
	public class UserChangeTransaction extends ChangeableUser {

		private APIServices.ResponseCallback callback;

		UserChangeTransaction() {
			userID = User.this.userID;
			fullName = User.this.fullName;
			about = User.this.about;
			location = User.this.location;
			website = User.this.website;
			email = User.this.email;
		}

		public void setCallback(APIServices.ResponseCallback callback) {
			this.callback = callback;
		}

		public void setFullName(String fullName) {
			if (!same(this.fullName, fullName)) {
				this.fullName = fullName;
				fullnameChanged = true;
			}
		}

		public void setAbout(String about) {
			if (!same(this.about, about)) {
				this.about = about;
				aboutChanged = true;
			}
		}

		public void setLocation(String location) {
			if (!same(this.location, location)) {
				this.location = location;
				locationChanged = true;
			}
		}

		public void setWebsite(String website) {
			if (!same(this.website, website)) {
				this.website = website;
				websiteChanged = true;
			}
		}

		public boolean isChanged() {
			return fullnameChanged || aboutChanged || locationChanged || websiteChanged || emailChanged;
		}

		/**
		 * Sends the changed fields through APIServices.UserServices.updateProfile.
		 *
		 * @throws APIServices.NoValidSessionException without an API session; the edits stay
		 *             pending
		 */
		public void commit() {
			APIServices api = APIServices.getInstance();
			api.getSession();
			final ChangeableUser sent = new ChangeableUser(this);
			fullnameChanged = aboutChanged = locationChanged = websiteChanged = emailChanged = false;

			api.UserServices.updateProfile(sent, new APIServices.ResponseCallback() {

				@Override
				public void onSuccess(Object response) {
					if (sent.fullnameChanged)
						User.this.fullName = sent.fullName;
					if (sent.aboutChanged)
						User.this.about = sent.about;
					if (sent.locationChanged)
						User.this.location = sent.location;
					if (sent.websiteChanged)
						User.this.website = sent.website;
					if (sent.emailChanged)
						User.this.email = sent.email;
					if (callback != null)
						callback.onSuccess(response);
				}

				@Override
				public void onError(Throwable e, Object errorResponse) {
					fullnameChanged |= sent.fullnameChanged;
					aboutChanged |= sent.aboutChanged;
					locationChanged |= sent.locationChanged;
					websiteChanged |= sent.websiteChanged;
					emailChanged |= sent.emailChanged;
					if (callback != null)
						callback.onError(e, errorResponse);
				}
			});
		}
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
