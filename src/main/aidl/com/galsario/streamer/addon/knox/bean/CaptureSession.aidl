package com.galsario.streamer.addon.knox.bean; parcelable CaptureSession;
