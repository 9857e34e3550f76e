package android.view; parcelable InputEvent;
