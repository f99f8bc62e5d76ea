/*
 * Parcelable carrier for one translated text, written by hand as four nullable strings in a fixed
 * order.
 */
package ui.compose

import android.os.Parcel
import android.os.Parcelable

/**
 * One translated node of the screen: its text, the translation and both language codes.
 */
class LanguagePair(
    val text: String?,
    val translation: String?,
    val source: String?,
    val target: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel (text, translation,
        // source, target), or fields are mixed up silently.
        dest.writeString(text)
        dest.writeString(translation)
        dest.writeString(source)
        dest.writeString(target)
    }

    /**
     * Named CREATOR so the platform finds the static creator field when unparcelling, for example
     * from an intent's array-list extra.
     */
    companion object CREATOR : Parcelable.Creator<LanguagePair> {
        override fun createFromParcel(parcel: Parcel) =
            LanguagePair(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<LanguagePair>(size)
    }
}
