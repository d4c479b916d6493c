/*
 * Picks one of three screen backgrounds from the hour of day.
 */
package tech.elrerex.android

import java.util.Calendar

enum class HomeDaypart(val screenBackgroundRes: Int) {
    MORNING(R.drawable.bg_elrerex_screen_morning),
    DAY(R.drawable.bg_elrerex_screen_day),
    NIGHT(R.drawable.bg_elrerex_screen_night),
    ;

    companion object {
        fun fromCurrentTime(calendar: Calendar = Calendar.getInstance()): HomeDaypart {
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            // Hours 6–10 give MORNING, 11–18 give DAY, and all others give NIGHT. So 18:59 is DAY
            // and 19:00 is NIGHT.
            return when (hour) {
                in 6..10 -> MORNING
                in 11..18 -> DAY
                else -> NIGHT
            }
        }
    }
}
