/*
 * Holds a recurrence rule as a map of upper-case key/value strings in the KEY=VALUE;KEY=VALUE form
 * of iCalendar RRULE text. parse fills the map, the typed getters and setters read and write
 * single keys, and toString writes the map back out. isSupportedRule limits which combinations
 * count as usable, and localizedName maps those to resource strings for display. NULL is a shared
 * empty instance that parse returns for blank input and that toString recognises by reference.
 */
package com.melrinia.tools.calendar.model;

import android.content.Context;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.util.DateUtil;
import com.melrinia.tools.calendar.util.StringUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RRule {
	public static final RRule NULL = new RRule();

	private HashMap<String, String> data = new HashMap<String, String>(); 

	public RRule() {
		// NOOP
	}

	public RRule(RRule another) {
		// Copies each entry into a new map, so a later put on either rule does not touch the
		// other.
		HashMap<String, String> copy = new HashMap<String, String>();
		for (String key : another.data.keySet()) {
			copy.put(key, another.data.get(key));
		}
		this.data = copy;
	}

	public static RRule parse(final String rule) {
		if (StringUtil.isEmpty(rule)) {
			return NULL;
		}
		HashMap<String, String> parts = new HashMap<String, String>();
		// "freq=weekly;byday=mo" yields FREQ=WEEKLY and BYDAY=MO. Pieces that do not split into
		// exactly two parts, such as "COUNT" or "A=B=C", are dropped, and a later duplicate key
		// overwrites an earlier one.
		String[] pairs = rule.split(";");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2) {
				// Values are upper-cased too, UNTIL included.
				parts.put(keyValue[0].toUpperCase(), keyValue[1].toUpperCase());
			}
		}
		RRule newInstance = new RRule();
		newInstance.data = parts;
		return newInstance;
	}

	public static enum Frequency {NONE, DAILY, WEEKLY, MONTHLY, YEARLY};

	public Frequency getFrequency() {
		String v = data.get("FREQ");
		// A missing value and an unrecognised one both map to NONE.
		if (v == null) {
			return Frequency.NONE;
		} else if (v.equals(Frequency.DAILY.name())) {
			return Frequency.DAILY;
		} else if (v.equals(Frequency.WEEKLY.name())) {
			return Frequency.WEEKLY;
		} else if (v.equals(Frequency.MONTHLY.name())) {
			return Frequency.MONTHLY;
		} else if (v.equals(Frequency.YEARLY.name())) {
			return Frequency.YEARLY;
		} else {
			return Frequency.NONE;
		}
	}

	public void setFrequency(Frequency frequency) {
		String freq = null;
		switch (frequency) {
		case DAILY:
			freq = "DAILY";
			break;
		case WEEKLY:
			freq = "WEEKLY";
			break;
		case MONTHLY:
			freq = "MONTHLY";
			break;
		case YEARLY:
			freq = "YEARLY";
			break;
		default:
			// NONE stores a null value, and toString skips it, so the FREQ key drops out of the
			// output.
			freq = null;
			break;
		}
		data.put("FREQ", freq);
	}

	public String getInterval() {
		return data.get("INTERVAL");
	}

	public void setInterval(String interval) {
		data.put("INTERVAL", interval);
	}

	public String getByMonthDay() {
		return data.get("BYMONTHDAY");
	}

	public void setByMonthDay(String byMonthDay) {
		data.put("BYMONTHDAY", byMonthDay);
	}

	public String getByDay() {
		return data.get("BYDAY");
	}

	public void setByDay(String byDay) {
		data.put("BYDAY", byDay);
	}

	public String getByMonth() {
		return data.get("BYMONTH");
	}

	public void setByMonth(String byMonth) {
		data.put("BYMONTH", byMonth);
	}

	public String getUntil() {
		return data.get("UNTIL");
	}

	public void setUntil(String until) {
		data.put("UNTIL", until);
	}

	public Date getUntilDate() {
		// Returns null when UNTIL is absent or DateUtil cannot parse it. The parse error is only
		// printed.
		if (getUntil() != null) {
			try {
				return DateUtil.dateFromUTCString(getUntil());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setUntilDate(Date until) {
		setUntil(DateUtil.stringUTCFormat(until));
	}

	public String localizedUntilDate(Context c) {
		Date d = getUntilDate();
		// Falls back to the "none" string when there is no usable until date.
		String result = c.getString(R.string.none);
		if (d != null) {
			StringBuilder builder = new StringBuilder();
			result = DateUtil.stringFromDate(d, c.getString(R.string.event_date_format));
			String wdayStr = DateUtil.stringDayOfWeek(d, c.getResources());
			builder.append(result).append(" (").append(wdayStr).append(")");
			result = builder.toString();
		}
		return result;
	}

	@Override
	public String toString() {
		if (this == NULL) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		// HashMap order is unspecified, so the key order in the output can differ from the parsed
		// text. Each pair ends in ";", the last one included.
		for (String key : data.keySet()) {
			String value = data.get(key); 
			if (value != null) {
				builder.append(key).append("=").append(value).append(";");
			}
		}
		return builder.toString();
	}

	public static String detectByDay(Date d) {
		// Maps the day to the two-letter weekday codes used in BYDAY, in the default Calendar's
		// time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				return "SU";
			case Calendar.MONDAY:
				return "MO";
			case Calendar.TUESDAY:
				return "TU";
			case Calendar.WEDNESDAY:
				return "WE";
			case Calendar.THURSDAY:
				return "TH";
			case Calendar.FRIDAY:
				return "FR";
			case Calendar.SATURDAY:
				return "SA";
			default:
				return null;
		}
	}

	public String localizedName(Context c) {
		String unknown = c.getString(R.string.unknown);
        Frequency freq = getFrequency();
        // A missing INTERVAL counts as "1".
        String interval = getInterval() == null ? "1" : getInterval();
        // Unsupported rules return unknown before frequency is checked, so the branches below only
        // ever see supported combinations.
        if (!isSupportedRule()) {
    		return unknown;
        }
        if (getFrequency() == Frequency.NONE) {
        	return c.getString(R.string.none);
        } else if (freq == Frequency.DAILY && interval.equals("1")) {
            return c.getString(R.string.every_day);
        } else if (freq == Frequency.WEEKLY && interval.equals("1")) {
            return c.getString(R.string.every_week);
        } else if (freq == Frequency.WEEKLY && interval.equals("2")) {
            return c.getString(R.string.every_2weeks);
        } else if (freq == Frequency.MONTHLY && interval.equals("1")) {
            return c.getString(R.string.every_month);
        } else if (freq == Frequency.YEARLY && interval.equals("1")) {
        	return c.getString(R.string.every_year);
        } else {
        	return unknown;
        }
	}

	public boolean isSupportedRule() {
        Frequency freq = getFrequency();
        String interval = getInterval() == null ? "1" : getInterval();
        if (freq == Frequency.NONE) {
			return true;
        } else if (freq == Frequency.DAILY) {
            return interval.equals("1");
        } else if (freq == Frequency.WEEKLY) {
            // Weekly needs interval 1 or 2 and exactly one BYDAY code: "MO" passes, "MO,WE" fails.
            return (interval.equals("1") || interval.equals("2")) 
					&& getByDay() != null 
					&& getByDay().split(",").length == 1 ;
        } else if (freq == Frequency.MONTHLY) {
            // Monthly needs one plain day number: "15" passes, while "-1" or "1,15" fail.
            return interval.equals("1") 
					&& getByMonthDay() != null 
					&& getByMonthDay().matches("^[0-9]+$"); // multi-select not supported
        } else if (freq == Frequency.YEARLY) {
        	return interval.equals("1");
        } else {
        	return false;
        }
	}
}
