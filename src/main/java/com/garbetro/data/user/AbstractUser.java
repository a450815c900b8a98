/*
 * Holds one user profile that is stored as an ORM row and filled from server JSON. updateUserData
 * copies values out of a response, mostly keeping the current value when a key is absent, then
 * hands the "photos_new" array to initPhotos. initPhotos flags every known photo as outdated and
 * clears the flag on each one the server still lists. saveUser later deletes the flagged photos
 * from the database and saves the rest linked to this user, while initORMData reloads the list
 * after the row is read back. Getters derive display values such as age, sized avatar URLs,
 * distance to another user and a photo list that starts with the main photo.
 */
package com.garbetro.data.user;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.util.DateParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public abstract class AbstractUser extends Model implements Serializable {
	private static final String TAG = "AbstractUser";

	public static final String SEX_WOMAN = "F";
	public static final String SEX_MAN = "M";
	public static final String SEX_UNKNOWN = "U";

	public static final int CAR_NO = 1;
	public static final int CAR_YES = 3;

	public static final int PLACE_FOR_MEET_NO = 1;
	public static final int PLACE_FOR_MEET_YES = 2;

	/**
	 * Added to the raw "hheight_from"/"hheight_to" values in updateUserData, so a missing or zero
	 * value comes out as exactly this offset, which is then swapped for a default.
	 */
	public static final int HEIGHT_ID_OFFSET = 137;
	public static final int WEIGHT_ID_OFFSET = 37;

	//static properties ===========================================================================

	@Column(name = "uid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public long uid;//Уникальный идентификатор

	/**
	 * May hold an "@" placeholder that getAvatar, getBigAvatar and getCustomSizeImage replace with
	 * a size token; null or empty means no avatar and those getters return null.
	 * checkIsProfilePhoto compares photo URLs against this exact string.
	 */
	@Column(name = "avatarURL")
	public String avatarURL = null;//Аватар

	@Column(name = "name")
	public String name = null;//Имя пользователя

	/**
	 * Returned by getAge only when birth does not parse as a date.
	 */
	@Column(name = "age")
	public int age = 18;//Возраст

	@Column(name = "sexId")
	public String gender = SEX_MAN;//Пол

	@Column(name = "isStar")
	public boolean isStar = false;//Vip Признак

	@Column(name = "distance")
	public long distance = 0;//Расстояние

	@Column(name = "likes")
	public int likes = -1;//Оценен ли

	/**
	 * Raw birthday text parsed with DateParser.SDF_BIRTHDAY; birthYear, birthMonth and birthDay
	 * are derived from it in updateUserData.
	 */
	@Column(name = "birth")
	public String birth = "";

	@Column(name = "birth_year")
	public int birthYear = 0;

	/**
	 * Comes from Date.getMonth, so it is zero-based: January is 0.
	 */
	@Column(name = "birth_month")
	public int birthMonth = 0;

	@Column(name = "birth_day")
	public int birthDay = 0;

	@Column(name = "status")
	public String status = "";//Статус пользователя

	@Column(name = "lookfor")
	public String lookfor = "";

	@Column(name = "marital")
	public int marital = 0;//Семейное положение

	@Column(name = "orientation")
	public int orientation = 0;//Ориентиация

	@Column(name = "circumstance")
	public int circumstance = 0;//Обстоятельства

	@Column(name = "material_support")
	public int materialSupport = 0;//Material support

	@Column(name = "search_type")
	public int searchType = 0;

	@Column(name = "children")
	public int children = 0;//Наличие детей

	@Column(name = "drink")
	public int drink = 0;//Отношение к алкоголю

	@Column(name = "home")
	public int home = 0;//Наличие жилья

	@Column(name = "height")
	public int height = 0;//Рост

	@Column(name = "height_text")
	public String heightText = "";//Рост в человеческом формате

	@Column(name = "weight")
	public int weight = 0;//Вес

	@Column(name = "weight_text")
	public String weightText = "";//Вес в человеческом формате

	@Column(name = "constitution")
	public int constitution = 0;//Комплекция

	@Column(name = "hair")
	public int hair = 0;//Цвет волос

	@Column(name = "eyes")
	public int eyes = 0;//Цвет глаз

	@Column(name = "hasCar")
	public int hasCar = 0;//Наличие машины

	@Column(name = "hasPlaceForMeet")
	public int hasPlaceForMeet = 0;//Наличие личного пространства

	/**
	 * Описание места для встреч
	 */
	@Column(name = "meetingDescription")
	public String meetingDescription = "";

	/**
	 * Цель встречи
	 * Искомое отношение
	 */
	@Column(name = "meetingPurpose")
	public int meetingPurpose;

	/**
	 * Искомое наличие места
	 */
	@Column(name = "search_for_has_place")
	public int searchForHasPlace = 1;

	/**
	 * Искомое наличие машины
	 */
	@Column(name = "search_for_has_car")
	public int searchForHasCar = 1;

	@Column(name = "meetings_search_for_age_from")
	public int meetingsSearchForAgeFrom = 0;

	@Column(name = "meetings_search_for_age_to")
	public int meetingsSearchForAgeTo = 0;

	@Column(name = "meetings_search_wants")
	public int meetingsSearchWants;

	/**
	 * Название Города
	 */
	@Column(name = "cityName")
	public String cityName = "";

	/**
	 * Код страны
	 */
	@Column(name = "countryId")
	public int countryId = 0;

	/**
	 * Название Страны
	 */
	@Column(name = "countryName")
	public String countryName = "";

	/**
	 * Код города
	 */
	@Column(name = "cityId")
	public int cityId = 0;

	/**
	 * No default; getLookForString uses the guy wording only for exactly "M", so null gets the
	 * girl wording.
	 */
	@Column(name = "search_for_gender")
	public String searchForGender;

	/**
	 * Stored with HEIGHT_ID_OFFSET already added, e.g. a raw value of 5 is kept as 142.
	 */
	@Column(name = "search_for_hheight_from")
	public int searchForHeightFrom;

	@Column(name = "search_for_hheight_to")
	public int searchForHeightTo;

	@Column(name = "locationLatitude")
	public double locationLatitude;//Широта
	@Column(name = "locationLongitude")
	public double locationLongitude;//Долгота

	@Column(name = "online")
	public boolean online;

	@Column(name = "likesIn")
	public int likesIn = 0;

	@Column(name = "dislikesIn")
	public int dislikesIn = 0;

	@Column(name = "smileRatingIn")
	public float smileRatingIn = 0;

	@Column(name = "meetingLocationLatitude")
	public double meetingLocationLatitude;//Широта

	@Column(name = "meetingLocationLongitude")
	public double meetingLocationLongitude;//Долгота

	@Column(name = "max_distance")
	public int maxDistance;//Расстояние поиска

	//variable properties =========================================================================
	public ArrayList<Integer> spokenLanguages = new ArrayList<Integer>();
	/**
	 * Not ORM columns, so they are lost on a database round trip and refilled only from JSON.
	 */
	public ArrayList<Integer> interestsList = new ArrayList<Integer>();

	/**
	 * Set by initPhotos to the photo whose URL equals avatarURL; it is not cleared when no photo
	 * matches.
	 */
	public Photo mainPhoto;
	/**
	 * saveUser locks on this list while it deletes and saves entries.
	 */
	public List<Photo> photos = new ArrayList<Photo>();

	//public methods ==============================================================================

	public GarbeTroResponse updateUserData(JSONObject jsonData) throws JSONException {
		// The update holds the object monitor, the same lock the synchronized initORMData and
		// saveUser take, so neither can run while fields are half updated.
		synchronized (this) {
			// Rating is read from the outer object, before the payload is possibly unwrapped to
			// its "user" part.
			JSONObject objRating = jsonData.optJSONObject("rating");
			if (objRating != null) {
				likesIn = objRating.optInt("likes_in", likesIn);
				dislikesIn = objRating.optInt("dislikes_in", dislikesIn);
				smileRatingIn = (float) objRating.optDouble("smile_rating_in", smileRatingIn);
			}

			// Both payload shapes are accepted: a profile wrapped in "user" or one sent at the top
			// level.
			if (jsonData != null && jsonData.has("user")) {
				JSONObject objData = jsonData.optJSONObject("user");
				if (objData != null) {
					jsonData = objData;
				}
			}

			// Unlike the fields below, uid has no fallback, so a payload without "id" sets it to
			// 0.
			uid = jsonData.optLong("id");

			if (jsonData.has("photo_new")) {
				JSONObject photoObject = jsonData.optJSONObject("photo_new");
				if (photoObject != null && photoObject.has("url")) {
					avatarURL = photoObject.optString("url");
				}
			}

			// Each opt call falls back to the current value, so a partial response leaves fields
			// it omits unchanged.
			name = jsonData.optString("name", name);
			likes = jsonData.optInt("own_like", likes);
			gender = jsonData.optString("gender", gender);
			age = jsonData.optInt("age", age);
			isStar = jsonData.optBoolean("is_vip", isStar);
			birth = jsonData.optString("birth", birth);
			// If birth fails to parse, birthYear, birthMonth and birthDay keep their previous
			// values.
			Date birthDate = DateParser.stringToDate(birth, DateParser.SDF_BIRTHDAY);
			if (birthDate != null) {
				// getYear counts from 1900, so a parsed year of 100 becomes 2000.
				birthYear = birthDate.getYear() + 1900;
				birthMonth = birthDate.getMonth();
				birthDay = birthDate.getDate();
			}

			locationLatitude = jsonData.optDouble("lat", locationLatitude);
			locationLongitude = jsonData.optDouble("lng", locationLongitude);
			meetingLocationLatitude = jsonData.optDouble("spotlight_lat", meetingLocationLatitude);
			meetingLocationLongitude = jsonData.optDouble("spotlight_lng", meetingLocationLongitude);

			online = jsonData.optBoolean("online", online);
			cityName = jsonData.optString("city_name", cityName);
			countryName = jsonData.optString("country_name", countryName);
			countryId = jsonData.optInt("country_id", countryId);
			cityId = jsonData.optInt("city_id", cityId);
			//about

			if (jsonData.has("about")) {
				JSONObject objAbout = jsonData.optJSONObject("about");
				if (objAbout != null) {
					// Dictionary fields arrive as objects with "id" and "text". Height and weight
					// drop to 0 when their object is absent, while the other dictionary fields
					// keep their old value.
					if (objAbout.has("hheight") && objAbout.optJSONObject("hheight") != null) {

						height = objAbout.optJSONObject("hheight").optInt("id", 0);
						heightText = objAbout.optJSONObject("hheight").optString("text", "");

					} else {
						height = 0;
					}

					if (objAbout.has("hweight") && objAbout.optJSONObject("hweight") != null) {

						weight = objAbout.optJSONObject("hweight").optInt("id", 0);
						weightText = objAbout.optJSONObject("hweight").optString("text", "");
					} else {
						weight = 0;
					}

					if (objAbout.has("marital") && objAbout.optJSONObject("marital") != null) {
						marital = objAbout.optJSONObject("marital").optInt("id", 0);
					}

					if (objAbout.has("constitution") && objAbout.optJSONObject("constitution") != null) {
						constitution = objAbout.optJSONObject("constitution").optInt("id", 0);
					}

					if (objAbout.has("orientation") && objAbout.optJSONObject("orientation") != null) {
						orientation = objAbout.optJSONObject("orientation").optInt("id", 0);
					}

					if (objAbout.has("circumstance") && objAbout.optJSONObject("circumstance") != null) {
						circumstance = objAbout.optJSONObject("circumstance").optInt("id", 0);
					}

					if (objAbout.has("material_support") && objAbout.optJSONObject("material_support") != null) {
						materialSupport = objAbout.optJSONObject("material_support").optInt("id", 0);
					}

					if (objAbout.has("search_type") && objAbout.optJSONObject("search_type") != null) {
						searchType = objAbout.optJSONObject("search_type").optInt("id", 0);
					}

					if (objAbout.has("children") && objAbout.optJSONObject("children") != null)
						children = objAbout.optJSONObject("children").optInt("id", 0);

					if (objAbout.has("drink") && objAbout.optJSONObject("drink") != null)
						drink = objAbout.optJSONObject("drink").optInt("id", 0);

					if (objAbout.has("home") && objAbout.optJSONObject("home") != null)
						home = objAbout.optJSONObject("home").optInt("id", 0);

					if (objAbout.has("hair") && objAbout.optJSONObject("hair") != null)
						hair = objAbout.optJSONObject("hair").optInt("id", 0);

					if (objAbout.has("eyes") && objAbout.optJSONObject("eyes") != null)
						eyes = objAbout.optJSONObject("eyes").optInt("id", 0);

					if (objAbout.has("car") && objAbout.optJSONObject("car") != null)
						hasCar = objAbout.optJSONObject("car").optInt("id", 0);

					if (objAbout.has("place_for_meet") && objAbout.optJSONObject("place_for_meet") != null)
						hasPlaceForMeet = objAbout.optJSONObject("place_for_meet").optInt("id", 0);

					if (objAbout.has("party_about")) {
						meetingDescription = objAbout.optString("party_about", "");
					}

					if (objAbout.has("lookfor")) {
						lookfor = objAbout.optString("lookfor", "");
					}

					// The list is replaced only for a non-empty array, so an empty array keeps the
					// old languages. getJSONObject throws JSONException on a non-object element,
					// and that ends the whole update.
					if (objAbout.has("spoken_language")) {
						JSONArray spokenLanguageArray = objAbout.optJSONArray("spoken_language");

						if (spokenLanguageArray != null && spokenLanguageArray.length() > 0) {
							spokenLanguages = new ArrayList<Integer>();
							for (int i = 0; i < spokenLanguageArray.length(); i++) {
								spokenLanguages.add(spokenLanguageArray.getJSONObject(i).optInt("id", 0));
							}
						}
					}

					if (objAbout.has("new_interests")) {
						JSONArray interestsArray = objAbout.optJSONArray("new_interests");

						if (interestsArray != null && interestsArray.length() > 0) {
							interestsList = new ArrayList<Integer>();
							for (int i = 0; i < interestsArray.length(); i++) {
								interestsList.add(interestsArray.getJSONObject(i).optInt("id", 0));
							}
						}
					}
				}
			}

			// Search settings may arrive under either key; "user_search" wins when both are
			// present.
			JSONObject searchData = jsonData.optJSONObject("user_search");

			if (searchData == null) {
				searchData = jsonData.optJSONObject("user_search_data");
			}

			if (searchData != null) {
				// When "look_for" is missing the default equals the user's own gender: "M" stays
				// "M" and any other value gives "F".
				searchForGender = searchData.optString("look_for", gender.equals("M") ? "M" : "F");

				// Example: "hheight_from": 5 gives 142; a missing key gives 137, which the next
				// line turns into 167.
				searchForHeightFrom = searchData.optInt("hheight_from", 0) + HEIGHT_ID_OFFSET;
				searchForHeightTo = searchData.optInt("hheight_to", 0) + HEIGHT_ID_OFFSET;

				if (searchForHeightFrom == HEIGHT_ID_OFFSET) searchForHeightFrom += 30; // set default to min (167cm)
				if (searchForHeightTo == HEIGHT_ID_OFFSET) searchForHeightTo += 50; // set default to max (187cm)

				//1 - Нет
				//2 - Да
				searchForHasPlace = searchData.optInt("place_for_meet", searchForHasPlace);
				//1 - Нет
				//3 - Да
				searchForHasCar = searchData.optInt("car", searchForHasCar);
				meetingsSearchForAgeFrom = searchData.optInt("age_from", meetingsSearchForAgeFrom);
				meetingsSearchForAgeTo = searchData.optInt("age_to", meetingsSearchForAgeTo);
				meetingsSearchWants = searchData.optInt("party_about_list", meetingsSearchWants);
				// Unlike its neighbours, a missing key resets maxDistance to 70 instead of keeping
				// the previous value.
				maxDistance = searchData.optInt("max_distance", 70);
			}

			// With no "photos_new" key, the photo list and its outdated flags are left as they
			// were. This call must follow the avatarURL update above, since initPhotos matches the
			// main photo against avatarURL.
			if (jsonData.has("photos_new")) {
				JSONArray photosArray = jsonData.optJSONArray("photos_new");
				initPhotos(photosArray);
			}
		}

		// The response is always a new empty object; parse failures surface as a thrown
		// JSONException.
		return new GarbeTroResponse();
	}

	/**
	 * Поиск список
	 * Я ищу: *мальчик/девочку*,
	 * в возрасте *от-до*,
	 * которая хочет-ет:
	 */
	public String getLookForString() {
		// Strings come from the application context, so no Activity is needed.
		Context ctxt = GarbeTroApplication.getInstance();

		String userLookForName = ctxt.getResources().getString(
				"M".equals(searchForGender) ?
						R.string.str_profile_look_for_guy :
						R.string.str_profile_look_for_girl
		);

		// The template gets four arguments: the guy or girl wording, the age range, and the option
		// name for meetingsSearchWants looked up with the user's own gender.
		return ctxt.getResources().getString(
				R.string.str_profile_look_for_template,
				userLookForName,
				meetingsSearchForAgeFrom,
				meetingsSearchForAgeTo,
				GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID(
						"party_about_list",
						meetingsSearchWants,
						gender,
						true
				)
		);
	}

	/**
	 * Method for initilizing additional information after loading object from db (i.e. `photos`)
	 */
	public synchronized void initORMData() {
		// Photo rows point back through one of two columns: "user" for User instances, "otherUser"
		// for any other subclass.
		String fieldName = (this instanceof User) ? "user" : "otherUser";
		List<Photo> photosFromDB = getMany(Photo.class, fieldName);
		// A null query result keeps the in-memory list.
		if (photosFromDB != null) {
			photos = photosFromDB;
		}
	}

	/**
	 * Сохранение всех данных модели в БД
	 */
	public synchronized void saveUser() {
		synchronized (photos) {
			// Outdated photos are collected first and removed afterwards, because removing from
			// the list inside a for-each over it would throw ConcurrentModificationException.
			ArrayList<Photo> photosToRemove = new ArrayList<Photo>();
			for (Photo photo : photos) {
				if (photo.outDated) {
					photosToRemove.add(photo);
				}
			}
			for (Photo photo : photosToRemove) {
				// Deletes by database row id from getId, not by the server photo id.
				new Delete().from(Photo.class).where("_id = ?", photo.getId()).execute();
				photos.remove(photo);
			}

			// save all photos, assign photo to User and User to Photo
			for (Photo photo : photos) {
				// Only unsaved photos, whose getId is null, get an owner link here. A non-User
				// instance is cast to OtherUser, so any other subclass would throw
				// ClassCastException.
				if (photo.getId() == null) {
					if (this instanceof User) {
						photo.user = (User) this;
					} else {
						photo.otherUser = (OtherUser) this;
					}
				}
				photo.save();
			}
		}
	}

	/**
	 * Список фотографий
	 *
	 * @param photosArray - JSONArray
	 */
	public void initPhotos(JSONArray photosArray) {
		// A null array returns before any photo is flagged, so the whole list survives.
		if (photosArray == null) {
			return;
		}

		// Every known photo is flagged outdated, and the loop below clears the flag for those the
		// server still lists. Example: known ids 1 and 2, server sends 2 and 3: photo 1 stays
		// outdated, 2 is updated in place and 3 is appended.
		for (int j = 0, l = photos.size(); j < l; j++) {
			photos.get(j).outDated = true;
		}

		for (int i = 0, s = photosArray.length(); i < s; i++) {
			JSONObject photoObject = photosArray.optJSONObject(i);

			if (photoObject != null) {
				// A missing id reads as 0 and matches any existing photo with id 0.
				int photoId = photoObject.optInt("id", 0);

				boolean exists = false;
				// A new Photo is built on every pass but is only used when no existing photo
				// matches.
				Photo photo = new Photo();
				for (Photo curPhoto : photos) {
					if (curPhoto.id == photoId) {
						exists = true;
						photo = curPhoto;
						break;
					}
				}

				if (!exists) {
					photos.add(photo);
				}

				photo.id = photoObject.optInt("id");
				photo.outDated = false;
				photo.isHidden = photoObject.optBoolean("hidden", false);
				photo.photoUrl = photoObject.optString("url", "");
				photo.hiddenPhotoURL = photoObject.optString("hidden_url", "");
				// Matching relies on avatarURL being current; updateUserData sets it before
				// calling this method.
				photo.isProfilePhoto = checkIsProfilePhoto(photo.photoUrl);
				if (photo.isProfilePhoto) {
					mainPhoto = photo;
				}
			}
		}
	}

	/**
	 * Counts full years from the parsed birthday. Example: born on day 200 of 1990 and today is
	 * day 150 of 2024, so 34 drops to 33 because the birthday has not passed.
	 */
	public String getAge() {
		Calendar today = Calendar.getInstance();
		Calendar dob = Calendar.getInstance();
		Date birthDate = DateParser.stringToDate(birth, DateParser.SDF_BIRTHDAY);
		if (birthDate == null) {
			return String.valueOf(age); // no birth date: the age the server sent
		}
		dob.setTime(birthDate);
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return String.valueOf(age);
	}

	/**
	 * Status text is treated as HTML; a null status gives an empty Spanned.
	 */
	public Spanned getStatus() {
		if (status != null) {
			return Html.fromHtml(status.trim());
		}
		return Html.fromHtml("");
	}

	public void setStatus(String status) {
		// The argument must not be null, since trim is called on it directly.
		this.status = status.trim();
	}

	/**
	 * Every "@" is replaced, e.g. "img_@.jpg" becomes "img_150sq.jpg".
	 */
	public String getAvatar() {
		String result = avatarURL;
		if (avatarURL != null && avatarURL.length() > 0)

			result = avatarURL.replace("@", "150sq");
		else
			result = null;

		return result;
	}

	public String getBigAvatar() {
		String result = avatarURL;
		if (avatarURL != null && avatarURL.length() > 0)

			result = avatarURL.replace("@", "1024");
		else
			result = null;

		return result;
	}

	/**
	 * The width text is inserted as given, with no checks.
	 */
	public String getCustomSizeImage(String width) {
		String result = avatarURL;
		if (avatarURL != null && avatarURL.length() > 0)

			result = avatarURL.replace("@", width);
		else
			result = null;

		return result;
	}

	/**
	 * Linear search by server photo id; returns the first match or null.
	 */
	public Photo getPhotoById(int photoId) {
		for (Photo photo : photos) {
			if (photo.id == photoId) {
				return photo;
			}
		}
		return null;
	}

	/**
	 * Only the in-memory list changes; no database row is deleted here.
	 */
	public void deletePhotoById(int photoId) {
		int indexToRemove = -1;
		for (int i = 0; i < photos.size(); i++) {
			Photo photo = photos.get(i);
			if (photo.id == photoId) {
				indexToRemove = i;
				break;
			}
		}

		if (indexToRemove >= 0) {
			photos.remove(indexToRemove);
		}
	}

	public Location getGeoLocation() {
		// Only latitude and longitude are set; "user" is just the provider label.
		Location loc = new Location("user");
		loc.setLatitude(locationLatitude);
		loc.setLongitude(locationLongitude);
		return loc;
	}

	public float getDistanceBetweenUser(AbstractUser user) {

		Location loc1 = getGeoLocation();
		Location loc2 = user.getGeoLocation();

		// A coordinate of exactly 0 on either user counts as unknown and yields -1; otherwise the
		// result is Location.distanceTo in metres.
		if (loc1.getLatitude() == 0d || loc1.getLongitude() == 0d
				|| loc2.getLatitude() == 0d || loc2.getLongitude() == 0d) {
			return -1;//Not enough data
		}
		return loc1.distanceTo(loc2);
	}

	/**
	 * Exact string comparison; a null avatarURL always gives false.
	 */
	public boolean checkIsProfilePhoto(String url) {
		return avatarURL != null && avatarURL.equals(url);
	}

	public boolean isFromRussia() {
		return countryId == 104884;
	}

	/**
	 * Возвращает список фотографий начиная с главной (is_profile_photo)
	 * @return список фотографий
	 */
	public List<Photo> getSortedPhotoList() {

		// The main photo comes first, then every photo whose URL differs from avatarURL, so the
		// main photo is not added twice. mainPhoto is added even if it is no longer in photos.
		List<Photo> sortedPhotoList = new ArrayList<Photo>();

		if (mainPhoto != null) {
			sortedPhotoList.add(mainPhoto);
		}

		for (Photo photo : photos) {
			if (!checkIsProfilePhoto(photo.photoUrl)) {
				sortedPhotoList.add(photo);
			}
		}

		return sortedPhotoList;
	}
}
