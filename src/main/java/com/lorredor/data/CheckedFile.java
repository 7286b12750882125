/*
 * Carries one selected file path between Android components by flattening it into a Parcel as a
 * single string and rebuilding it through CREATOR, which must read fields in the same order
 * writeToParcel writes them.
 */
package com.lorredor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的文件，可通过Intent在Activity间传递
 */
public class CheckedFile implements Parcelable {

	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String path) {
		filePath = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filePath);
	}

	public static final Parcelable.Creator<CheckedFile> CREATOR = new Parcelable.Creator<CheckedFile>() {

		@Override
		public CheckedFile createFromParcel(Parcel source) {
			CheckedFile file = new CheckedFile();
			// Reads back the only string writeToParcel wrote; a null path written by writeString
			// comes back as null.
			file.filePath = source.readString();
			return file;
		}

		@Override
		public CheckedFile[] newArray(int size) {
			return new CheckedFile[size];
		}
	};
}
