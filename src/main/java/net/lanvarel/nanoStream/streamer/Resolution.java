package net.lanvarel.nanoStream.streamer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data class representing a resolution
 *
 */
public class Resolution implements Parcelable {

        public int w = 0;
        public int h = 0;

        /**
         * The Parcel form is a single int array [w, h]. It must stay in step with writeToParcel,
         * or width and height come back swapped or missing.
         */
        private Resolution(Parcel in) {
                int[] data = new int[2];

                in.readIntArray(data);
                this.w = data[0];
                this.h = data[1];
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {

                 public Resolution createFromParcel(Parcel in) {
                        return new Resolution(in);
                }

                public Resolution[] newArray(int size) {
                        return new Resolution[size];
                }
        };

        /**
         *
         * @param w The width of the resolution
         * @param h The height of the resolution
         */
        public Resolution(int w, int h) {
                this.w = w;
                this.h = h;
        }

        /**
         * Creates an empty Resolution.
         */
        public Resolution() {
                this.w = 0;
                this.h = 0;
        }

        /**
         *
         * @return The width of the resolution
         */
        public int getWidth() {
                return w;
        }

        /**
         *
         * @return The height of the resolution
         */
        public int getHeight() {
                return h;
        }

        @Override
        public int describeContents() {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
                // Writes width first, then height; the Parcel constructor reads them back in the
                // same order.
                out.writeIntArray(new int[] { w, h });
        }

        @Override
        public String toString() {
                // For example, 640 by 360 prints as "640x360".
                return w + "x" + h;
        }
}
