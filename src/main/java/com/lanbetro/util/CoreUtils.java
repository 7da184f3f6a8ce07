/*
 * Static helpers used across the app: detecting the device CPU architecture, checking whether
 * named native libraries are in the app's native library directory, classifying and validating
 * user aliases with regular expressions, turning epoch-second timestamps and time-to-live
 * durations into display strings, and small string utilities for joining, hex decoding, ASCII
 * checks and initials. The methods keep no state of their own. Those that need resources or the
 * application directory read them from SelrofenCore.coreContext, so that context must be set
 * before they run. aliasTypeFromString falls back on validateUsername, whose pattern depends on
 * SelrofenCore.isEnterprise().
 */
package com.lanbetro.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAliasType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import timber.log.Timber;

public class CoreUtils
{
    /**
     * Architectures the ABI strings can map to; getCPUArch returns one of these, and ARMEABI when
     * nothing matches.
     */
    public enum CPUArchitecture
    {
        ARMEABI,
        ARMEABI_V7A,
        ARM64_V8A,
        x86,
        x86_64;

        public boolean isARM()
        {
            // Everything outside the two x86 constants counts as ARM, so ARMEABI, ARMEABI_V7A and
            // ARM64_V8A all return true.
            return this != x86 && this != x86_64;
        }

        public boolean is64Bit()
        {
            // Only ARM64_V8A and x86_64 are 64-bit; the other three constants return false.
            return this == ARM64_V8A || this == x86_64;
        }
    }

    /**
     * The local part is letters, digits, underscore, hyphen or plus, optionally followed by
     * dot-separated segments. It is followed by '@' and a domain whose last label is at least two
     * letters.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * A leading '+' followed by 10 to 15 digits, with no spaces or separators allowed.
     */
    private static final String PHONE_PATTERN = "^\\+[0-9]{10,15}$";
    /**
     * Consumer usernames start with a letter or mark, followed by 3 to 14 letters, digits or
     * marks. That gives 4 to 15 characters with no punctuation.
     */
    private static final String USER_PATTERN = "^[\\p{L}\\p{M}][\\p{L}\\p{N}\\p{M}]{3,14}$";
    /**
     * Enterprise usernames are 2 to 128 characters. The first and last must be a letter, mark or
     * digit, and dots, hyphens and underscores are allowed only in between.
     */
    private static final String ENTERPRISE_USER_PATTERN = "^[\\p{L}\\p{M}\\p{N}][\\p{L}\\p{M}\\p{N}\\.\\-\\_]{0,126}[\\p{L}\\p{M}\\p{N}]$";

    /**
     * This method reads the supported ABI's and returns the first one that is recognized.
     *
     * @return The detected CPU architecture, ARMEABI if none is recognized.
     */
    public static CPUArchitecture getCPUArch()
    {
        // Any exception while reading the ABIs is logged and swallowed, so the method still
        // returns the ARMEABI default.
        try
        {
            final ArrayList<String> supportedABIs = new ArrayList<>();

            // From API 21 the ABI list comes in preference order; older releases expose only a
            // primary and a secondary ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Timber.d("Using Build.SUPPORTED_ABIS");
                final String[] abis = Build.SUPPORTED_ABIS;
                supportedABIs.addAll(Arrays.asList(abis));
            }
            else //below 5.0
            {
                Timber.d("Using Build.CPU_ABI and Build.CPU_ABI2");
                supportedABIs.add(Build.CPU_ABI);
                supportedABIs.add(Build.CPU_ABI2);
            }


            for (String abi : supportedABIs)
            {
                Timber.d("Found supported ABI: %s", abi);
            }

            // The first ABI that matches any branch wins, so list order decides the result. Branch
            // order matters too: 'x86_64' contains 'x86' and 'armeabi-v7a' contains 'armeabi'. The
            // more specific string must be tested first, or a 64-bit x86 device would report x86
            // and a v7a device plain ARMEABI.
            for (String abi : supportedABIs)
            {
                if (abi.contains("x86_64"))
                {
                    return CPUArchitecture.x86_64;
                }
                else if (abi.contains("x86") || abi.contains("i686"))
                {
                    return CPUArchitecture.x86;
                }
                else if (abi.contains("arm64-v8a"))
                {
                    return CPUArchitecture.ARM64_V8A;
                }
                else if (abi.contains("armeabi-v7a"))
                {
                    return CPUArchitecture.ARMEABI_V7A;
                }
                else if (abi.contains("armeabi"))
                {
                    return CPUArchitecture.ARMEABI;
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e); // Do not throw exception.
        }

        // Reached when the list is empty, when no entry matched, or when an exception was caught.
        Timber.w("Defaulting to ARMEABI architecture");
        return CPUArchitecture.ARMEABI;
    }

    /**
     * Counts the names in libFileName that equal a file name in nativeLibraryDir, and returns true
     * once that count reaches the number of names. A name given twice counts twice for one file.
     * With no names, the count 0 already equals the length, so the result is true. If listFiles
     * returns null or the context is unavailable, the exception is swallowed and the result is
     * false.
     */
    public static boolean hasNativeLibs(String ...libFileName)
    {
        boolean result = false;
        try
        {
            Context c = SelrofenCore.coreContext.getContext();
            File apkDir = new File(c.getApplicationInfo().nativeLibraryDir);
            int libFindMatchCount = 0;
            File[] libFiles = apkDir.listFiles();
            for (File libFile : libFiles)
            {
                for (String library : libFileName)
                {
                    if (TextUtils.equals(library, libFile.getName()))
                    {
                        libFindMatchCount++;
                    }
                }

                // Checked after each file so the scan stops as soon as every requested name has
                // been seen.
                if (libFindMatchCount == libFileName.length)
                {
                    return true;
                }
            }
            // The in-loop check already covers any scanned file, so this sets true only when no
            // file was scanned and no names were given.
            if (libFindMatchCount == libFileName.length)
            {
                result = true;
            }
        }
        catch (Exception ignore)
        {
        }
        return result;
    }

    public static boolean validateUsername(String username)
    {
        // Enterprise builds accept the longer punctuated form, and other builds the short
        // letter-led form. The pattern is compiled on every call.
        Pattern pattern = (SelrofenCore.isEnterprise()) ? Pattern.compile(ENTERPRISE_USER_PATTERN) : Pattern.compile(USER_PATTERN);
        return pattern.matcher(username).matches();
    }

    /**
     * Tests the email pattern, then the phone pattern, then the username pattern, and returns the
     * first match. A string matching EMAIL_PATTERN is reported as SELROFEN_USERNAME_ALIAS, the
     * same type as a plain username. Only a '+'-prefixed string of 10 to 15 digits becomes
     * SELROFEN_PHONE_ALIAS.
     */
    public static SelrofenAliasType aliasTypeFromString(String alias)
    {
        if (alias == null)
        {
            Timber.e("Alias is null, returning SELROFEN_INVALID_ALIAS");
            return SelrofenAliasType.SELROFEN_INVALID_ALIAS;
        }

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        if(pattern.matcher(alias).matches())
        {
            return SelrofenAliasType.SELROFEN_USERNAME_ALIAS;
        }

        pattern = Pattern.compile(PHONE_PATTERN);
        if(pattern.matcher(alias).matches())
        {
            return SelrofenAliasType.SELROFEN_PHONE_ALIAS;
        }

        // Checked last. Under the consumer pattern, a bare digit string without '+' fails both the
        // phone pattern and the leading-letter rule, so it ends as invalid.
        if (validateUsername(alias))
        {
            return SelrofenAliasType.SELROFEN_USERNAME_ALIAS;
        }

        Timber.d("Alias: %s", alias);
        Timber.e("Defaulting to SELROFEN_INVALID_ALIAS");
        return SelrofenAliasType.SELROFEN_INVALID_ALIAS;
    }

    /**
     * Thread-list style: time only for today, and date plus time for any other day.
     */
    public static String formatTimestamp(long timestamp)
    {
        return formatTimestamp(timestamp, false, true);
    }

    /**
     * timestamp is in epoch seconds. If not forced to date-only and it falls on today's calendar
     * day, the result is a time like '03:45PM'. Otherwise, if not forced and
     * isConversationThreadList is set, it is 'MM/dd/yyyy hh:mma'. In all other cases it is the
     * localized today or yesterday string, or 'MM/dd/yyyy'. Days are compared in the device's
     * default time zone.
     */
    public static String formatTimestamp(long timestamp, boolean forceDateOnly, boolean isConversationThreadList)
    {
        SimpleDateFormat format;
        Calendar cal = Calendar.getInstance();
        // Calendar works in milliseconds while the input is in seconds.
        cal.setTimeInMillis(timestamp * 1000);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        // The day must match on both DAY_OF_YEAR and YEAR, or the same date a year earlier would
        // count as today.
        if (!forceDateOnly && today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) && today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
        {
            // Locale.ENGLISH keeps the AM/PM marker and digits fixed whatever the device language
            // is.
            format = new SimpleDateFormat("hh:mma", Locale.ENGLISH);
        }
        else if (!forceDateOnly && isConversationThreadList)
        {
            format = new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.ENGLISH);
        }
        else
        {
            // isToday can only be true here when forceDateOnly is set, because otherwise the first
            // branch already handled today.
            boolean isToday = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            // Yesterday is found by stepping a clone back one day, which rolls across the year
            // boundary. On January 1 it becomes December 31 of the prior year, which is why YEAR
            // is compared against the clone rather than against today.
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            boolean isYesterday = cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
            if (isToday)
            {
                return SelrofenCore.coreContext.getContext().getResources().getString(R.string.today);
            }
            else if (isYesterday)
            {
                return SelrofenCore.coreContext.getContext().getResources().getString(R.string.Yesterday);
            }
            else
            {
                format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            }
        }

        return format.format(cal.getTimeInMillis());
    }

    /**
     * ttl is in seconds, and zero or negative gives the 'off' label. With hardcoded set, the exact
     * preset durations map to fixed strings. Any other value, or hardcoded false, is split into
     * years, days, hours, minutes and seconds. Zero parts are skipped and the rest are joined with
     * single spaces. A part of 1 uses the singular resource, and larger values use the counted
     * plural resource.
     */
    public static String formatTTLForLabel(Context context, long ttl, boolean hardcoded)
    {
        if (ttl <= 0)
        {
            return context.getString(R.string.ttl_label_off);
        }

        String finalValue = "";

        // Only an exact match counts: 301 seconds has no preset and falls through to the computed
        // label.
        if (hardcoded)
        {
            if (ttl == 10)
            {
                finalValue = context.getString(R.string.ttl_label_ten_seconds);
            }
            else if (ttl == 60)
            {
                finalValue = context.getString(R.string.ttl_label_one_minute);
            }
            else if (ttl == 300)
            {
                finalValue = context.getString(R.string.ttl_label_five_minutes);
            }
            else if (ttl == 600)
            {
                finalValue = context.getString(R.string.ttl_label_ten_minutes);
            }
            else if (ttl == 1800)
            {
                finalValue = context.getString(R.string.ttl_label_thirty_minutes);
            }
            else if (ttl == 3600)
            {
                finalValue = context.getString(R.string.ttl_label_one_hour);
            }
            else if (ttl == 21600)
            {
                finalValue = context.getString(R.string.ttl_label_six_hours);
            }
            else if (ttl == 43200)
            {
                finalValue = context.getString(R.string.ttl_label_twelve_hours);
            }
            else if (ttl == 86400)
            {
                finalValue = context.getString(R.string.ttl_label_one_day);
            }
            else if (ttl == 172800)
            {
                finalValue = context.getString(R.string.ttl_label_two_days);
            }
            else if (ttl == 259200)
            {
                finalValue = context.getString(R.string.ttl_label_three_days);
            }
            else if (ttl == 518400)
            {
                finalValue = context.getString(R.string.ttl_label_six_days);
            }
            else if (ttl == 604800)
            {
                finalValue = context.getString(R.string.ttl_label_one_week);
            }
            else if (ttl == 1209600)
            {
                finalValue = context.getString(R.string.ttl_label_two_weeks);
            }
            else if (ttl == 2592000)
            {
                finalValue = context.getString(R.string.ttl_label_thirty_days);
            }
            else if (ttl == 5184000)
            {
                finalValue = context.getString(R.string.ttl_label_sixty_days);
            }
            else if (ttl == 7776000)
            {
                finalValue = context.getString(R.string.ttl_label_ninety_days);
            }
            else if (ttl == 15552000)
            {
                finalValue = context.getString(R.string.ttl_label_six_months);
            }
            else if (ttl == 31536000)
            {
                finalValue = context.getString(R.string.ttl_label_one_year);
            }

            // An empty result means no preset matched, so the computed path below runs.
            if (!TextUtils.isEmpty(finalValue))
            {
                return finalValue;
            }
        }

        // Days are taken first, then hours, minutes and seconds from what remains. Example: 90061
        // gives 1 day, the remaining 3661 gives 1 hour, and the remaining 61 gives 1 minute and 1
        // second, producing four singular labels.
        long days = TimeUnit.SECONDS.toDays(ttl);
        long seconds = ttl - TimeUnit.DAYS.toSeconds(days);

        long hours = TimeUnit.SECONDS.toHours(seconds);
        seconds -= TimeUnit.HOURS.toSeconds(hours);

        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        seconds -= TimeUnit.MINUTES.toSeconds(minutes);

        // Years are carved out of days on a flat 365-day year: 400 days gives 1 year and 35 days,
        // and 366 days gives 1 year and 1 day.
        long years = days / 365;
        if (years > 0)
        {
            days -= 365 * years;
        }

        if (years > 1)
        {
            finalValue += context.getString(R.string.ttl_label_years, years);
        }
        else if (years > 0)
        {
            finalValue += context.getString(R.string.ttl_label_year);
        }

        if (days > 1)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_days, days);
        }
        else if (days > 0)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_day);
        }

        if (hours > 1)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_hours, hours);
        }
        else if (hours > 0)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_hour);
        }

        if (minutes > 1)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_minutes, minutes);
        }
        else if (minutes > 0)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_minute);
        }

        // Each part after the first is prefixed with a space, so the result never starts or ends
        // with one.
        if (seconds > 1)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_seconds, seconds);
        }
        else if (seconds > 0)
        {
            if (!TextUtils.isEmpty(finalValue))
            {
                finalValue += " ";
            }

            finalValue += context.getString(R.string.ttl_label_second);
        }

        return finalValue;
    }

    /**
     * Builds a compact expiry badge from seconds, using the largest unit that fits and truncating.
     * Under a minute it is '%ds', under an hour '%dm', under a day '%dh', up to 365 days '%dD',
     * and beyond that whole 365-day years with '+'. Examples: 90 gives '1m', 7200 gives '2h', and
     * 800 days gives '2Y+'.
     */
    public static String formatTTLForExpiration(long ttl)
    {
        if (ttl <= 0)
        {
            return "";
        }

        // This initial value is also the result for exactly 366 days, which neither day branch
        // sets. baseValue then stays 1 and the output is '1Y+'.
        String label = "%dY+";

        long baseValue = 1;
        long minutes = ttl / 60;
        if (minutes < 60)
        {
            if (minutes == 0)
            {
                label = "%ds";
                baseValue = ttl;
            }
            else
            {
                label = "%dm";
                baseValue = minutes;
            }
        }
        else
        {
            long hours = ttl / 3600;
            if (hours < 24)
            {
                label = "%dh";
                baseValue = hours;
            }
            else
            {
                long days = ttl / 86400;
                if (days <= 365)
                {
                    label = "%dD";
                    baseValue = days;
                }
                else if (days > 366)
                {
                    label = "%dY+";
                    baseValue = days / 365;
                }
            }
        }

        return String.format(label, baseValue);
    }

    /**
     * Null or empty input gives an empty string, and a single element is returned as is. Otherwise
     * elements are separated by separator: join(", ", "a", "b") gives "a, b". StringBuilder
     * appends a null element or separator as the text "null".
     */
    public static String join(String separator, String... strings)
    {
        String result = "";

        if (strings == null || strings.length == 0)
        {
            return result;
        }
        else if (strings.length == 1)
        {
            return strings[0];
        }

        StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        for (int i = 1; i < strings.length; i++)
        {
            sb.append(separator);
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    /**
     * Two hex characters make one byte, high nibble first: "1f" gives (1 << 4) + 15 = 31. Expects
     * an even length; an odd one makes charAt(i + 1) throw StringIndexOutOfBoundsException.
     * Character.digit accepts hex letters in either case.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i += 2){
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * True for an empty string; stops at the first character above 127.
     */
    public static boolean isAscii(String s)
    {
        for(int i = 0; i < s.length(); i++) {
            Character c = s.charAt(i);
            if(!isAscii(c))
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isAscii(Character c)
    {
        // 127 is the top of the 7-bit ASCII range.
        return (c <= 127);
    }

    /*
     * takes a username and returns the users initials in all caps
     * if the username is 2 words or more it uses the first letter of the first two words
     * if the username is one word it only uses the first letter
     * */
    public static String getInitials(String username)
    {
        // '?' is kept for null, empty or whitespace-only names. It is also kept when the name
        // starts with a space, since split then yields an empty first component.
        String initials = "?";

        if (!TextUtils.isEmpty(username) && !StringsKt.isBlank(username))
        {
            String[] components = username.split(" ");
            if (!TextUtils.isEmpty(components[0]))
            {
                initials = components[0].substring(0,1);
                initials = initials.toUpperCase();
                // Only the second space-separated part is used, so "mary ann smith" gives "MA".
                // Two spaces in a row make the second part empty, so only one letter is kept.
                if (components.length > 1 && !TextUtils.isEmpty(components[1]))
                {
                    String lastNameInitial = components[1].substring(0,1);
                    initials += lastNameInitial.toUpperCase();
                }
            }
        }

        return initials;
    }

    /**
     * Worked cases: (0, 3600) gives 3600; (0, 0) gives 0, meaning no TTL; (7200, 3600) is capped
     * to 3600; (100, 0) stays 100. A negative masterTTL with ttl at or below zero is returned too,
     * because only masterTTL == 0 is excluded from the first test.
     */
    public static long getAdjustedTTL(long ttl, long masterTTL)
    {
        /*
        if current ttl is less than or equal to 0 use the masterTTL
        EXCEPT when the max value is also 0 because that means there is no TTL
        OR
        if the masterTTL is greater than 0 (i.e. ttl is forced on) and
        the current ttl is greater than the masterTTL
        */
        return (ttl <= 0 && masterTTL != 0) || (masterTTL > 0 && ttl > masterTTL) ? masterTTL : ttl;
    }
}
