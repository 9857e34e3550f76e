// Declares the hand-written IAudioRecord for the interfaces that hand one out; not generated.
package com.galsario.streamer.platform;
interface IAudioRecord { void start(); }
