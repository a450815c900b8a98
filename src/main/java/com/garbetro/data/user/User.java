/*
 * Stores a user as an ActiveAndroid "user" table row with counters, notification flags and a
 * premium expiry, on top of AbstractUser. updateUserData lets the parent parse the JSON first,
 * then reads paid_till_ts into eliteExpireTime. checkIsVip compares that expiry with the current
 * UTC timestamp and caches the result in isStar, which getPremiumExpireDate requires before
 * formatting a date. saveUser and updateUserData are synchronized on the instance.
 */
package com.garbetro.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.data.GarbeTroResponse;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "user", id = "_id")
public class User extends AbstractUser {

	@Column(name = "emailSubscribeFlags")
	public int emailSubscribeFlags;

	@Column(name = "position_in_city")
	public long positionInCity;

	@Column(name = "isInvisible")
	public boolean isInvisible = false;

	@Column(name = "mainBlockIsChanged")
	public boolean mainBlockIsChanged = false;

	@Column(name = "searchBlockIsChanged")
	public boolean searchBlockIsChanged = false;

	@Column(name = "lookPerWeekCount")
	public int lookPerWeekCount; // просмотров профиля за неделю

	@Column(name = "lookPerMonthCount")
	public int lookPerMonthCount; // аналогично, только за месяц

	@Column(name = "lookTotalCount")
	public int lookTotalCount; // всего раз

	@Column(name = "balance")
	public long balance;

	@Column(name = "settingsBlockIsChanged")
	public boolean settingsBlockIsChanged = false;

	@Column(name = "isLiveUser")
	public boolean isLiveUser;

	@Column(name = "pushNotifyFlags")
	public int pushNotifyFlags;
	@Column(name = "greetingSettingsFlags")
	public int greetingSettingsFlags; // флаги для приветствий в числовом формате
	@Column(name = "pushReceiveEndTime")
	public int pushReceiveEndTime;
	@Column(name = "pushSoundFlags")
	public int pushSoundFlags;
	@Column(name = "newMatchesLikesCount")
	public int newMatchesLikesCount;
	@Column(name = "newMessagesCount")
	public int newMessagesCount;
	@Column(name = "matchesLikesCount")
	public int matchesLikesCount;
	@Column(name = "newLikesCount")
	public int newLikesCount;
	@Column(name = "emailNotifyFlags")
	public int emailNotifyFlags;
	@Column(name = "pushReceiveStartTime")
	public int pushReceiveStartTime;
	@Column(name = "likedMeCount")
	public int likedMeCount;
	@Column(name = "iLikeCount")
	public int iLikeCount;
	@Column(name = "eliteExpireTime")
	public long eliteExpireTime;
	@Column(name = "positionOnSite")
	public long positionOnSite;
	@Column(name = "lookPerTodayCount")
	public int lookPerTodayCount;

	@Override
	public synchronized void saveUser() {
		// Writes this row through ActiveAndroid before the parent's save logic runs.
		this.save();
		super.saveUser();
	}

	@Override
	public synchronized GarbeTroResponse updateUserData(JSONObject jsonData)
			throws JSONException {
		GarbeTroResponse superResp = super.updateUserData(jsonData);

		// Fields may be nested under "user"; if that key holds something other than an object,
		// optJSONObject gives null and the top-level object is read instead.
		if (jsonData != null && jsonData.has("user")) { // данные могут быть
														// вложены в объект
														// "user"
			JSONObject u = jsonData.optJSONObject("user");

			if (u != null) {
				jsonData = u;
			}
		}

		// A missing paid_till_ts passes null here.
		Date expireDate = GarbeTroApplication
				.stringDateToDate(jsonData.optString("paid_till_ts", null));

		// The expiry changes only when a Date comes back, so an absent or unparsed field keeps the
		// previous value.
		if (expireDate != null) {
			this.eliteExpireTime = expireDate.getTime();
		}

		// The parent's response is returned unchanged; the expiry step does not alter it.
		return superResp;
	}

	@Override
	public String toString() {
		return "uid: " + this.uid;
	}

	public boolean checkIsVip() {
		long now = GarbeTroApplication.getUTCdatetimeAsTimeStamp();
		// Strictly greater: an expiry equal to now, say 1000 against 1000, counts as expired.
		boolean isVip = this.eliteExpireTime > now ? true : false;

		// isStar is overwritten on each call, so other readers see the result of the last check.
		this.isStar = isVip;

		return isVip;
	}

	public String getPremiumExpireDate() {
		// A zero expiry or a non-star user yields "", as does any exception while formatting.
		if (this.isStar && this.eliteExpireTime > 0) {
			try {
				Calendar cal = Calendar
						.getInstance(GarbeTroApplication.currentLocale);
				cal.setTimeInMillis(this.eliteExpireTime);

				return DateFormat.getDateInstance(DateFormat.SHORT,
						GarbeTroApplication.currentLocale).format(
						cal.getTime());
			} catch (Exception ex) {
			}
		}

		return "";
	}

	public boolean hasGeoPos() {
		// A value of exactly 0.0 on either axis counts as no position, so a point on the equator
		// reads as missing.
		return this.locationLatitude != 0.0 && this.locationLongitude != 0.0;
	}

	@SuppressWarnings({ "UnusedDeclaration" })
	public boolean chatWithoutLiveIsAllow() {
		// Returns true without consulting any field.
		return true;
	}
}
