/*
 * A Flutter activity that serves three method channels registered in configureFlutterEngine. Audio
 * calls schedule tone patterns on the decor view, and each tone plays through a ToneGenerator
 * created on first use. DataWedge calls broadcast a SET_CONFIG intent that turns off the scanner's
 * own decode feedback. Printer calls start a ZebraBlePrinter whose callbacks reply on the UI
 * thread. The printer field is the shared state: while it is non-null a print is running and new
 * print requests are refused. The reply callbacks and onDestroy clear it.
 */
package it.fenletec.postino2;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import printer.zebra.ZebraBlePrinter;

import z5.h_2;

public final class MainActivity extends FlutterActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * The exact name under which the audio handler is registered; calls sent under any other name
     * never reach it.
     */
    public final String audioChannel = "postino/audio_feedback";
    public final String datawedgeChannel = "postino/datawedge_admin";
    public final String printerChannel = "postino/zebra_printer";
    /**
     * Nothing is built until getToneGenerator is first called. onDestroy also calls it, so a
     * generator is created there if no tone ever played.
     */
    public final Lazy<ToneGenerator> toneGenerator = LazyKt.lazy(() -> createToneGenerator());
    /**
     * Set just before a print starts and cleared by either reply or by onDestroy. It is the
     * single-print guard checked in onPrinterCall.
     */
    public ZebraBlePrinter printer;

    public MainActivity() {
    }

    /**
     * Handles two method names and answers notImplemented for the rest. The true reply is sent as
     * soon as the tones are posted, before any of them sounds. A failure, such as an argument that
     * is not a Boolean (the assignment casts it), becomes an AUDIO_FEEDBACK_ERROR reply.
     */
    public static final void onAudioFeedbackCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");

        try {
            if (Intrinsics.areEqual(call.method, "playDashboardFeedback")) {
                Boolean isRegistered = call.argument("isRegistered");
                // A missing flag counts as false, so an absent argument plays the warning pattern.
                if (isRegistered == null ? false : isRegistered.booleanValue()) {
                    // success chirp for a registered item
                    playPatternDefaultDelay(
                        activity,
                        CollectionsKt.listOf(new Pair[]{new Pair<>(ToneGenerator.TONE_PROP_BEEP, 100), new Pair<>(ToneGenerator.TONE_PROP_ACK, 130)}),
                        0L,
                        2,
                        null
                    );
                } else {
                    // alternating warning tones
                    activity.playPattern(
                        CollectionsKt.listOf(new Pair[]{
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_PIP, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_PIP, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 260)
                        }),
                        180L
                    );
                }
                result.success(true);
                return;
            }

            if (Intrinsics.areEqual(call.method, "playMassActionFeedback")) {
                Boolean isDelivered = call.argument("isDelivered");
                if (isDelivered == null ? false : isDelivered.booleanValue()) {
                    // light success tones for delivered items
                    activity.playPattern(
                        CollectionsKt.listOf(new Pair[]{
                            new Pair<>(ToneGenerator.TONE_PROP_BEEP2, 60),
                            new Pair<>(ToneGenerator.TONE_PROP_BEEP, 70),
                            new Pair<>(ToneGenerator.TONE_PROP_ACK, 90),
                            new Pair<>(ToneGenerator.TONE_PROP_ACK, 120)
                        }),
                        110L
                    );
                } else {
                    // alternating warning tones
                    activity.playPattern(
                        CollectionsKt.listOf(new Pair[]{
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_PIP, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_PIP, 220),
                            new Pair<>(ToneGenerator.TONE_SUP_ERROR, 260)
                        }),
                        180L
                    );
                }
                result.success(true);
                return;
            }

            result.notImplemented();
        } catch (Throwable t) {
            Log.e("MainActivityAudio", "Audio feedback failed for method=" + call.method, t);
            result.error("AUDIO_FEEDBACK_ERROR", t.getMessage(), null);
        }
    }

    /**
     * Only one method is recognised. A missing profileName falls back to "PostinoProfile". The
     * reply is TRUE once the broadcast is sent and does not depend on how DataWedge handles it.
     */
    public static final void onDataWedgeCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "applyAggressiveBarcodeAudioConfig")) {
            String profileName = call.argument("profileName");
            if (profileName == null) {
                profileName = "PostinoProfile";
            }
            activity.configureDataWedgeProfile(profileName);
            result.success(Boolean.TRUE);
        } else {
            result.notImplemented();
        }
    }

    /**
     * A new printer is built for each accepted request, and its callbacks capture this call's
     * result. The result is therefore answered once, later, from the printer's success or error
     * path rather than here. A missing notice map is sent as an empty map.
     */
    public static final void onPrinterCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "printNotice")) {
            // A print still in progress leaves the field set, so a second request gets
            // PRINT_IN_PROGRESS instead of starting a parallel print.
            if (activity.printer != null) {
                result.error("PRINT_IN_PROGRESS", "Stampa già in corso.", null);
            } else {
                Map notice = call.argument("notice");
                if (notice == null) {
                    notice = MapsKt.emptyMap();
                }

                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                Function1<String, Unit> success = message -> onPrintSuccess(activity, result, message);
                Function2<String, String, Unit> error = (code, message) -> onPrintError(activity, result, code, message);
                ZebraBlePrinter nativePrinter = new ZebraBlePrinter(applicationContext, success, error);
                // The field is assigned before print starts, so a request arriving during the
                // print already sees it set.
                activity.printer = nativePrinter;
                nativePrinter.print(notice);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Runs as the printer's success callback. It moves the reply onto the UI thread so the field
     * reset and result.success happen there whatever thread called it. It returns Unit because it
     * serves as a Function1.
     */
    public static final Unit onPrintSuccess(MainActivity activity, MethodChannel.Result result, String message) {
        Intrinsics.checkNotNullParameter(message, "message");

        activity.runOnUiThread(() -> replyPrintSuccess(activity, result, message));

        return Unit.INSTANCE;
    }

    public static final void replyPrintSuccess(MainActivity activity, MethodChannel.Result result, String message) {
        // The field is cleared before replying, so the next printNotice is accepted.
        activity.printer = null;
        result.success(message);
    }

    /**
     * Same as onPrintSuccess, but for the printer's error callback. Its code and message are
     * passed through unchanged to the Flutter error reply.
     */
    public static final Unit onPrintError(MainActivity activity, MethodChannel.Result result, String code, String message) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");

        activity.runOnUiThread(() -> replyPrintError(activity, result, code, message));

        return Unit.INSTANCE;
    }

    public static final void replyPrintError(MainActivity activity, MethodChannel.Result result, String code, String message) {
        activity.printer = null;
        result.error(code, message, null);
    }

    /**
     * A default-argument bridge: when bit 2 of mask is set, the given delay is replaced with 170
     * ms. For example, mask 2 with 0L plays at a 170 ms step, while mask 0 keeps the passed delay.
     */
    public static void playPatternDefaultDelay(MainActivity mainActivity, List list, long stepDelayMs, int mask, Object handler) {
        if ((mask & 2) != 0) {
            stepDelayMs = 170L;
        }
        mainActivity.playPattern(list, stepDelayMs);
    }

    /**
     * Each pair is a ToneGenerator tone type and a duration in ms. Tone n is posted on the decor
     * view to start at n × stepDelayMs, and every tone then plays on the UI thread via playTone.
     * Without a decor view nothing is scheduled. Failures are logged and never rethrown, so
     * callers cannot tell whether scheduling worked.
     */
    public final void playPattern(List<Pair<Integer, Integer>> list, long stepDelayMs) {
        // Keeps either the outcome or the failure; a failure is logged below.
        Object outcome;
        try {
            View decorView = this.getWindow().getDecorView();
            if (decorView == null) {
                return;
            }

            int index = 0;

            for (Pair<Integer, Integer> tone : list) {
                final int toneType = tone.getFirst();
                final int toneDuration = tone.getSecond();
                // index is widened to long by the multiplication with stepDelayMs, so large
                // patterns do not overflow an int product.
                long delayMs = index * stepDelayMs;
                decorView.postDelayed(() -> playTone(this, toneType, toneDuration), delayMs);
                index++;
            }

            outcome = h_2.b(Unit.INSTANCE);
        } catch (Throwable t) {
            outcome = h_2.b(ResultKt.createFailure(t));
        }

        Throwable failure = h_2.d(outcome);
        if (failure != null) {
            Log.e("MainActivityAudio", "playPattern failed", failure);
        }
    }

    /**
     * This is the delayed task posted by playPattern. The first call creates the shared
     * ToneGenerator. A failure to start a tone is logged as a warning with its type and duration
     * and otherwise ignored.
     */
    public static final void playTone(MainActivity activity, int toneType, int toneDuration) {
        // Keeps either the outcome or the failure; a failure is logged below.
        Object outcome;
        try {
            outcome = h_2.b(activity.getToneGenerator().startTone(toneType, toneDuration));
        } catch (Throwable t) {
            outcome = h_2.b(ResultKt.createFailure(t));
        }

        Throwable failure = h_2.d(outcome);
        if (failure != null) {
            Log.w("MainActivityAudio", "startTone failed tone=" + toneType + " duration=" + toneDuration, failure);
        }
    }

    /**
     * The generator uses the alarm stream at maximum volume, so feedback loudness follows the
     * alarm volume setting.
     */
    public static final ToneGenerator createToneGenerator() {
        return new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // The superclass runs first; after that each channel gets its own handler lambda bound to
        // this activity.
        super.configureFlutterEngine(flutterEngine);
        // Reusing the local variable is harmless: each handler stays registered with the binary
        // messenger under its channel name.
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.audioChannel);
        channel.setMethodCallHandler((call, result) -> onAudioFeedbackCall(this, call, result));
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.datawedgeChannel);
        channel.setMethodCallHandler((call, result) -> onDataWedgeCall(this, call, result));
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.printerChannel);
        channel.setMethodCallHandler((call, result) -> onPrinterCall(this, call, result));
    }

    /**
     * Builds a nested SET_CONFIG bundle for the named profile in UPDATE mode with the profile
     * enabled. The barcode plugin is reset and given the parameter list below, which disables
     * audio, haptic and LED decode feedback on all scanners. It is sent as one broadcast with no
     * local wait for an answer.
     */
    public final void configureDataWedgeProfile(String profileName) {
        Bundle bConfig = new Bundle();
        bConfig.putString("PROFILE_NAME", profileName);
        bConfig.putString("PROFILE_ENABLED", "true");
        bConfig.putString("CONFIG_MODE", "UPDATE");

        Bundle pluginConfig = new Bundle();
        pluginConfig.putString("PLUGIN_NAME", "BARCODE");
        pluginConfig.putString("RESET_CONFIG", "true");

        Bundle paramList = new Bundle();

        // Turn off the scanner's own decode feedback on all scanners.
        paramList.putString("configure_all_scanners", "true");
        paramList.putString("decode_audio_feedback", "false");
        paramList.putString("decode_haptic_feedback", "false");
        paramList.putString("decode_led_feedback", "false");
        paramList.putString("decode_audio_feedback_uri", "None");
        paramList.putString("volume_slider_type", "1");
        paramList.putString("remote_scanner_audio_feedback_mode", "0");

        pluginConfig.putBundle("PARAM_LIST", paramList);
        bConfig.putBundle("PLUGIN_CONFIG", pluginConfig);

        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bConfig);

        // Asks DataWedge for a result report on this command; the identifier below carries the
        // profile name so such a report can be matched to this request.
        i.putExtra("SEND_RESULT", "LAST_RESULT");
        i.putExtra("COMMAND_IDENTIFIER", "native_set_config_" + profileName);
        this.sendBroadcast(i);
    }

    /**
     * Disconnects any running print and clears the guard field. The tone generator is then stopped
     * and released in separate try blocks, so a failure in stopTone still lets release run. The
     * superclass is destroyed last.
     */
    @Override
    public void onDestroy() {
        ZebraBlePrinter nativePrinter = this.printer;
        if (nativePrinter != null) {
            nativePrinter.disconnectAll();
        }
        this.printer = null;
        try {
            this.getToneGenerator().stopTone();
            h_2.b(Unit.INSTANCE);
        } catch (Throwable t) {
            h_2.b(ResultKt.createFailure(t));
        }

        try {
            this.getToneGenerator().release();
            h_2.b(Unit.INSTANCE);
        } catch (Throwable t) {
            h_2.b(ResultKt.createFailure(t));
        }

        super.onDestroy();
    }

    /**
     * The first call constructs the generator through createToneGenerator, and later calls return
     * that same instance.
     */
    public final ToneGenerator getToneGenerator() {
        return this.toneGenerator.getValue();
    }

    /**
     * Has no members of its own; its single instance is the static Companion field.
     */
    public static final class Companion {

       public Companion() {
       }

       public Companion(DefaultConstructorMarker constructorMarker) {
          this();
       }
    }
}
