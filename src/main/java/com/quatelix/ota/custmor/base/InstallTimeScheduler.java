/*
 * Decides when a downloaded firmware update may install, using the package's lists of months, days
 * of month, weekdays and hours, and sets a wake-up alarm for the next allowed slot. isInstallNow
 * is the entry point. When the package allows server-timed install, isInstallTime checks the
 * current hour. If it is allowed, the INSTALL_ALARM broadcast is sent at once; otherwise
 * scheduleInstallAlarm runs computeNextInstallTime and then scheduleAlarm. The static receiver
 * field is shared by setInstallBroadcast and scheduleAlarm, so the receiver is registered once per
 * process. The stored AlarmManager and PendingIntent let cancelAlarm remove the alarm later. All
 * times are whole hours in the device's default time zone.
 */
package com.quatelix.ota.custmor.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InstallTimeScheduler {
	private static String TAG = "RsTimeInstall";
	/**
	 * Hour precision: strings built or parsed with this pattern drop minutes and seconds, so every
	 * computed slot falls on the start of an hour.
	 */
	private static String TIME_FORMAT = "yyyy-MM-dd HH";
	/**
	 * Static, and non-null only between scheduleAlarm setting an alarm and cancelAlarm clearing
	 * it; cancelAlarm reads null as nothing pending.
	 */
	private static AlarmManager alarmManager = null;
	public static InstallTimeScheduler INSTANCE;
	private PendingIntent alarmIntent = null;
	/**
	 * Static so that setInstallBroadcast and scheduleAlarm share one receiver; a non-null value
	 * means it is already registered and must not be registered again.
	 */
	public static RsInstallAlarmReceiver mInstallAlarmReceiver;
	/**
	 * Day counts for a non-leap year, indexed by month minus one; February is never read from here
	 * because isDayOutOfMonth applies the leap-year rule to it.
	 */
	private int[] monthDays = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	/**
	 * The same action is used for the immediate broadcast in isInstallNow and for the alarm
	 * PendingIntent, so one receiver handles both; each Intent sets the package so it stays inside
	 * this app.
	 */
	public final static String INSTALL_ALARM = "com.quatelix.ota.installalarm";

	/**
	 * Returns without action when there is no update package or its server-install flag is off;
	 * otherwise it installs now through the broadcast or defers to the next computed slot.
	 */
	public void isInstallNow() {
		Logger.d(TAG, "into isInstallNow");
		RsFwUpdatePackage update = RsOtaManager.getInstance().getUpdateEntity();
		if (update == null) {
			Logger.d(TAG, "entity is null");
			return;
		}
		boolean serverPolicy = update.getServerInstall();
		if (serverPolicy) {
			InstallTimeScheduler instance = InstallTimeScheduler.getInstance();
			if (instance.isInstallTime(update)) {
				Logger.d(TAG, "entity 1");
				Intent intent = new Intent();
				intent.setAction(INSTALL_ALARM);
				intent.setPackage(RsOtaManager.getInstance().getContext().getPackageName());
				RsOtaManager.getInstance().getContext().sendBroadcast(intent);
			} else {
				Logger.d(TAG, "entity 2");
				// If the computed time is 0 or already past, scheduleAlarm sets no alarm.
				scheduleInstallAlarm(update);
			}
		}
	}

	public void setInstallBroadcast() {
		if (mInstallAlarmReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INSTALL_ALARM);
			mInstallAlarmReceiver = new RsInstallAlarmReceiver();
			registerInstallReceiver(RsOtaManager.getInstance().getContext(), intentFilter);
		}
	}

	/**
	 * On API 33 and later the overload with RECEIVER_NOT_EXPORTED is used, so only broadcasts from
	 * this app reach the receiver; older releases lack that flag.
	 */
	private static void registerInstallReceiver(Context context, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mInstallAlarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mInstallAlarmReceiver, intentFilter);
		}
	}

	/**
	 * Created lazily with no locking, so the first call should come from a single thread.
	 */
	public static InstallTimeScheduler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new InstallTimeScheduler();
		return INSTANCE;
	}

	private boolean containsValue(int[] array, int target) {
		int length = array.length;
		if (length > 0) {
			for (int i = 0; length > i; i++) {
				if (array[i] == target) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 传入指定年月，获取该月份的天数
	 */
	private static int getDaysByYearMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar months are zero-based, so the one-based month is reduced by one.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, 1);
		// roll changes only the day field and does not carry into the month, so rolling day 1 back
		// by one wraps to the month's last day; for example, February of a leap year gives 29.
		calendar.roll(Calendar.DATE, -1);
		int maxDate = calendar.get(Calendar.DATE);
		return maxDate;
	}

	private static int getCurrentMonthDay() {
		// Applies the same roll trick as getDaysByYearMonth to the current month.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);// 把日期设置为当月第一天
		calendar.roll(Calendar.DATE, -1);// 日期回滚一天，也就是最后一天
		int maxDate = calendar.get(Calendar.DATE);
		return maxDate;
	}

	/**
	 * Expects hours in ascending order and returns the first hour strictly after currHour,
	 * wrapping to the first entry when none is later. With {2,10,22}, currHour 10 gives 22 and
	 * currHour 22 gives 2. Callers detect the wrap because the result is below currHour. A
	 * one-entry list returns its hour unchanged, and an empty list returns 0.
	 */
	private int findNextInCycle(int[] hours, int currHour) {
		int length = hours.length;
		if (length > 1) {
			// currHour is max; next hour is first(min)
			if (hours[hours.length - 1] <= currHour) {
				return hours[0];
			}
			for (int i = 0; length > i; i++) {
				// find when hour is bigger than currHour
				if (hours[i] > currHour) {
					return hours[i];
				}
			}
			return 0;
		} else if (length == 1) {
			return hours[0];
		}

		return 0;
	}

	/**
	 * Adds whole days as 24-hour steps (days is long, so the product stays in long) and then sets
	 * the hour of day. Formatting drops the minutes, so days 3 and hour 8 give the date three days
	 * ahead at 08.
	 */
	private String formatScheduledTime(Calendar calendar, long days, int hour) {
		SimpleDateFormat simdate = new SimpleDateFormat(TIME_FORMAT);
		Date date = calendar.getTime();
		Logger.d(TAG, "curTime: " + simdate.format(date));
		long timeMillis = 0;
		timeMillis = date.getTime() + days * 24 * 60 * 60 * 1000;
		date = new Date(timeMillis);
		date.setHours(hour);
		return simdate.format(date);
	}

	/**
	 * Month must be 1 to 12 because it indexes monthDays. Days up to 28 are always valid. February
	 * allows 29 only in a Gregorian leap year (divisible by 4 but not by 100, or divisible by
	 * 400). Month 4 with day 31 returns true.
	 */
	private boolean isDayOutOfMonth(int year, int month, int day) {
		if (day > 28) {
			if (month == 2) {
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
					if (day > 29) {
						return true;
					}
				} else {
					if (day > 28) {
						return true;
					}
				}
			} else {
				// 非2月,天数超过该月天数
				if (monthDays[month - 1] < day) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the epoch milliseconds of the next allowed slot, or 0 when the entity or its hour
	 * list is null. The weekday cycle gives one candidate and the month-and-day cycle another, and
	 * the earlier of the two is kept. All lists are read as ascending.
	 */
	private long computeNextInstallTime(RsFwUpdatePackage entity) {
		if (entity == null) {
			return 0;
		}
		long currentTimeMillis = System.currentTimeMillis();
		Calendar curCalendar = Calendar.getInstance();
		curCalendar.setTimeInMillis(currentTimeMillis);
		// 当前时间
		int currYear = curCalendar.get(Calendar.YEAR);
		int currMonth = curCalendar.get(Calendar.MONTH) + 1;
		int currDay = curCalendar.get(Calendar.DAY_OF_MONTH);
		int currHour = curCalendar.get(Calendar.HOUR_OF_DAY);
		int currWeek = 0;
		// Calendar numbers Sunday 1 to Saturday 7; adding 6 mod 7 maps Monday to 1 and Saturday to
		// 6, and Sunday's 0 is replaced by 7.
		if ((curCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0) {
			currWeek = 7;
		} else {
			currWeek = (curCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7;
		}
		Logger.d(TAG, "CurTime: [mouth : " + currMonth + "] [day :" + currDay + "] [weekday : " + currWeek + "] [hour : " + currHour + "]  year : " + curCalendar.get(Calendar.YEAR));
		Logger.d(TAG, "Date: " + new SimpleDateFormat(TIME_FORMAT).format(curCalendar.getTime()));

		int[] installMonth = entity.getInstallMonth();
		int[] installCalendarDay = entity.getInstallCalendarDay();
		int[] installWeekDay = entity.getInstallWeekDay();
		int[] installHour = entity.getInstallHour();

		if (installHour == null) {
			return 0;
		}
		int currentPolicyMonth = 0;
		int currentPolicyDay = 0;
		int currentPolicyHour = 0;
		int currentPolicyWeek = 0;
		long retTime = 0;
		// <deal with week cycle>
		if (installWeekDay != null) {
			// Takes the first listed weekday not before today and records the entry after it
			// (wrapping) in case today's hours are used up; if every listed weekday is earlier, it
			// wraps to the first entry next week.
			int nextCycleWeek = 0;
			for (int i = 0; i < installWeekDay.length; i++) {
				int cycleWeek = installWeekDay[i];
				if (cycleWeek >= currWeek) {
					currentPolicyWeek = cycleWeek;
					if (i >= (installWeekDay.length - 1)){
						nextCycleWeek = installWeekDay[0];
					} else {
						nextCycleWeek = installWeekDay[i + 1];
					}
					Logger.d(TAG, "weekday : " + currWeek + " nextWeekDay : " + nextCycleWeek);
					break;
				}
				else if (i == (installWeekDay.length - 1)) {
					// no later weekday in this week, choose the first cycle of next week
					if (cycleWeek < currWeek) {
						currentPolicyWeek = installWeekDay[0];
						nextCycleWeek = (installWeekDay.length == 1) ? installWeekDay[0] : installWeekDay[1];
						Logger.d(TAG, "weekday : : " + currWeek + " nextWeekDay : " + nextCycleWeek);
					}
				}

			}
			int findHour = findNextInCycle(installHour, currHour);
			// no install hour left today, move to the next weekday in cycle
			if ((findHour < currHour) && (currWeek == currentPolicyWeek)) {
				findHour = installHour[0];
				currentPolicyWeek = nextCycleWeek;
			}
			// another day starts with the first install hour
			if (currWeek != currentPolicyWeek) {
				findHour = installHour[0];
			}
			// For example, on Friday (5) with weekdays {1,3} and hours {8}, the loop wraps to 1,
			// the hour becomes 8 and the gap is 1 + 7 − 5 = 3 days, which is Monday at 08. With
			// weekdays {3} on Wednesday at 21 and hours {8,20}, the gap is 7 days at 08.
			int decTimeDays;
			// over week, or the only listed weekday is today and its hours have passed
			if (currentPolicyWeek < currWeek || (currentPolicyWeek == currWeek && findHour < currHour)) {
				decTimeDays = currentPolicyWeek + 7 - currWeek;
			} else {
				decTimeDays = currentPolicyWeek - currWeek;
			}
			Logger.d(TAG, "intervalsDay: " + decTimeDays + " hour: " + findHour);
			String strTempTime = formatScheduledTime(curCalendar, decTimeDays, findHour);
			retTime = getTimeStamp(strTempTime);
			Logger.d(TAG, "[Week]Next Time String : " + strTempTime + "\n" + "timeMap : " + retTime + "\n" + getStrTime(retTime));

		}

		if ((installMonth == null || installCalendarDay == null)) {
			// next week day can not calc, so return only week log
			return retTime;
		}
		Logger.d(TAG, "not null " + installMonth.length);
		// deal with month and day cycle
		for (int i = 0; i < installMonth.length; i++) {
			Logger.d(TAG, "mouth cycle：" + installMonth[i]);
			currentPolicyMonth = installMonth[i];
			// Takes the first listed month not before the current one, or the last entry when
			// every listed month is earlier; nextPolicyMonth is the entry after it, wrapping to
			// the first.
			if (currentPolicyMonth >= currMonth || (i >= installMonth.length - 1 && currentPolicyMonth < currMonth)) {
				int nextPolicyMonth = installMonth[i >= installMonth.length - 1 ? 0 : i + 1];

				// Takes the first listed day not before today (any day if the month is later), or
				// the last entry when all are earlier; the branches below then move the candidate
				// to a date that has not passed.
				for (int j = 0; j < installCalendarDay.length; j++) {
					Logger.d(TAG, "day cycle:" + installCalendarDay[j]);
					currentPolicyDay = installCalendarDay[j];
					// In a later month every listed day is ahead, so the first one is taken.
					if (currentPolicyMonth > currMonth || currentPolicyDay >= currDay || (j >= installCalendarDay.length - 1 && currentPolicyDay < currDay)) {
						int nextPolicyDay = installCalendarDay[j >= installCalendarDay.length - 1 ? 0 : j + 1];

						// The year check holds until a roll-over into next year increments
						// currYear; after that, later days in the loop fall to the final branch
						// with the first hour.
						if (currYear == curCalendar.get(Calendar.YEAR) && currentPolicyDay == currDay && currentPolicyMonth == currMonth) {
							currentPolicyHour = findNextInCycle(installHour, currHour);
							boolean needSkip = false;

							// no hour next today, skip tommow
							if (currentPolicyHour < currHour) {
								needSkip = true;
							} else {
								//find next available hour.
								String dataTemp = currYear + "-" + currMonth + "-" + currDay + " " + currentPolicyHour;
								Logger.d(TAG, "dataTemp : " + dataTemp);
								long temp = getTimeStamp(dataTemp);
								Logger.d(TAG, "temp : " + temp);
								// A retTime of 0 means the week pass produced nothing, so this
								// candidate is taken; otherwise the earlier of the two wins.
								if (retTime > temp || retTime == 0) {
									retTime = temp;
									Logger.d(TAG, "Change time : " + dataTemp);
								}
								return retTime;
							}

							// Today's hours are used up, so the candidate moves to the next listed
							// day, then to the next listed month, then to next year, resetting to
							// the cycle's first day and hour each time.
							if (needSkip) {
								// move to the next day in cycle
								if ((currentPolicyDay == currDay)) {
									currentPolicyDay = nextPolicyDay;
								}
								// no later day in this month, move to the next month in cycle
								if (currentPolicyDay <= currDay) {
									currentPolicyDay = installCalendarDay[0];
									currentPolicyHour = installHour[0];
									currentPolicyMonth = nextPolicyMonth;
								}
								// no later month in this year, move to the first cycle of next year
								if (currentPolicyMonth < currMonth || (currentPolicyMonth == currMonth && currentPolicyDay <= currDay)) {
									currYear += 1;
									currentPolicyMonth = installMonth[0];
									currentPolicyDay = installCalendarDay[0];
									currentPolicyHour = installHour[0];
								}
							}

						}

						// the day has already passed in the current month
						else if (currYear == curCalendar.get(Calendar.YEAR) && currentPolicyDay < currDay && currentPolicyMonth == currMonth) {
							// Reached only when every listed day is before today in this month, so
							// the slot moves to the first day of the next listed month, or of the
							// first month next year when no listed month is later.
							if (nextPolicyMonth > currMonth) {
								currentPolicyDay = installCalendarDay[0];
								currentPolicyHour = installHour[0];
								currentPolicyMonth = nextPolicyMonth;
							} else {
								// no later month in this year, move to the first cycle of next year
								currYear = currYear + 1;
								currentPolicyMonth = installMonth[0];
								currentPolicyDay = installCalendarDay[0];
								currentPolicyHour = installHour[0];
							}

						} else if (currYear == curCalendar.get(Calendar.YEAR) && currentPolicyMonth < currMonth) {
							// Reached only when every listed month is before the current one, so
							// the cycle restarts next year from its first month, day and hour.
							Logger.d(TAG, "CASE 3");
							currYear = currYear + 1;
							currentPolicyMonth = installMonth[0];
							currentPolicyDay = installCalendarDay[0];
							currentPolicyHour = installHour[0];
						}

						else {
							// a later date starts with the first install hour
							currentPolicyHour = installHour[0];
						}

						Logger.d(TAG, "Setting date : " + currYear + "Y " + currentPolicyMonth + "M " + currentPolicyDay + "D "
								+ currentPolicyHour + "H");
						// A listed day that the month lacks, such as 31 in a 30-day month, is
						// passed over, and the loops try the next day or month instead of
						// returning.
						boolean isOutOfMonth = isDayOutOfMonth(currYear, currentPolicyMonth, currentPolicyDay);
						if (isOutOfMonth) {
							Logger.d(TAG, "Worng Date,Next Time.");
						} else {
							// Fields are not zero-padded (month 3, day 5, hour 8 give "-3-5 8"),
							// which SimpleDateFormat still parses because numeric fields accept
							// fewer digits.
							String dataTemp = currYear + "-" + currentPolicyMonth + "-" + currentPolicyDay + " "
									+ currentPolicyHour;
							Logger.d(TAG, "dataTemp : " + dataTemp);
							// getTimeStamp yields 0 on a parse failure.
							long temp = getTimeStamp(dataTemp);
							Logger.d(TAG, "temp : " + temp);
							if (retTime > temp || retTime == 0) {
								retTime = temp;
								Logger.d(TAG, "Change time : " + dataTemp);
							}
							return retTime;
						}
					}
				}
			}
		}

		return retTime;
	}

	/**
	 * The computed time goes straight to scheduleAlarm, which ignores 0 and past times.
	 */
	private void scheduleInstallAlarm(RsFwUpdatePackage updateEntity) {
		Logger.d(TAG, "start install alarm.");
		scheduleAlarm(RsOtaManager.getInstance().getContext(), computeNextInstallTime(updateEntity));
	}

	/**
	 * The entity must be non-null. The day qualifies if both its month and day of month are
	 * listed, or if its weekday is listed; the current hour must then match. The last (or only)
	 * hour is compared mod 24, so a listed 24 matches hour 0; other entries must equal currHour
	 * exactly. Returns false when the hour list is null.
	 */
	public boolean isInstallTime(RsFwUpdatePackage entity) {
		long currentTimeMillis = System.currentTimeMillis();
		Calendar curCalendar = Calendar.getInstance();
		curCalendar.setTimeInMillis(currentTimeMillis);
		// 当前时间
		int currMonth = curCalendar.get(Calendar.MONTH) + 1;
		int currDay = curCalendar.get(Calendar.DAY_OF_MONTH);
		int currHour = curCalendar.get(Calendar.HOUR_OF_DAY);
		int currWeek = 0;
		if ((curCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0) {
			currWeek = 7;
		} else {
			currWeek = (curCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7;
		}
		Logger.d(TAG, "CurTime: [mouth : " + currMonth + "] [day :" + currDay + "] [weekday : " + currWeek + "] [hour : " + currHour + "]  year : " + curCalendar.get(Calendar.YEAR));
		int[] installMonth = entity.getInstallMonth();
		int[] installCalendarDay = entity.getInstallCalendarDay();
		int[] installWeekDay = entity.getInstallWeekDay();
		int[] installHour = entity.getInstallHour();
		// the day is in cycle if both month and day match, or the weekday matches
		boolean isInstall = false;
		if ((installMonth != null && containsValue(installMonth, currMonth))) {
			Logger.d(TAG, "time in mouths.");
			if ((installCalendarDay != null && containsValue(installCalendarDay, currDay))) {
				Logger.d(TAG, "time in days.");
				isInstall = true;
			}
		}
		if (installWeekDay != null && containsValue(installWeekDay, currWeek)) {
			Logger.d(TAG, "time in weekdays.");
			isInstall = true;
		}
		if ((installHour != null && isInstall)) {
			// only contain one cycle
			if (installHour.length == 1) {
				if (installHour[0] % 24 == currHour)
				{
					return true;
				}

			} else if (installHour[installHour.length - 1] % 24 == currHour)
			{
				return true;
			}
			if (containsValue(installHour, currHour)) {
				Logger.d(TAG, "time in hours.");
				return true;
			}

		}
		return false;
	}

	/**
	 * 取消alarm
	 */
	public void cancelAlarm() {
		if (alarmManager == null) {
			return;
		}
		// Clearing both fields makes a second call do nothing and lets scheduleAlarm store fresh
		// ones.
		alarmManager.cancel(alarmIntent);
		alarmManager = null;
		alarmIntent = null;
	}

	/**
	 * Returns 0 on a ParseException, which scheduleAlarm treats as a past time.
	 */
	private static long getTimeStamp(String startTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		Date date;
		long time = 0;
		try {
			date = sdf.parse(startTime);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	private static String getStrTime(long timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		Date date = new Date(timeMillis);
		return sdf.format(date);
	}

	/**
	 * Registers the receiver first if it is not yet registered; a registration failure is only
	 * logged, so the alarm is still set.
	 */
	private void scheduleAlarm(Context context, long scheduleTime) {
		if (context == null) {
			return;
		}
		Logger.d(TAG, "start alarm interval = " + scheduleTime);
		try {
			if (mInstallAlarmReceiver == null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(INSTALL_ALARM);
				mInstallAlarmReceiver = new RsInstallAlarmReceiver();
				registerInstallReceiver(context, intentFilter);
			}
		} catch (Exception e) {
			Logger.d(TAG, "registerReceiver exception");
			e.printStackTrace();
		}
		Logger.d("TAG", "NewTime:" + scheduleTime);
		Logger.d("TAG", "OldTime:" + System.currentTimeMillis());
		// 如果时间早于当前时间，不设置alarm
		if (scheduleTime < System.currentTimeMillis()) {
			// This also covers 0 from a failed computation, and a slot in the current hour,
			// because that slot parses to the start of the hour, which has already passed.
			Logger.d(TAG, "the time is overtime, return right now!");
			return;
		}

		Intent intent = new Intent(INSTALL_ALARM);
		intent.setPackage(context.getPackageName());
		// Request code 0 with the same action and package gives a matching PendingIntent on every
		// call, so AlarmManager.set replaces any earlier alarm instead of adding another; apps
		// targeting API 31 and later must state mutability, hence FLAG_IMMUTABLE.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads scheduleTime as wall-clock milliseconds and wakes the device; set is
		// inexact from API 19 on, so delivery may come later.
		alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, alarmIntent);
	}

}
