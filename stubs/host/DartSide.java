// Stand-in for the Dart side of the Flutter engine, and the start of the app on this machine:
// main() runs MainActivity under Robolectric (sdk 35) with the device stand-ins installed, then reads
// standard input, one JSON object a line, and plays the Dart UI:
//   {"channel":"calnovia/main","method":"ping","args":{...}}  a method call (channel defaults to
//       calnovia/main); waits for the reply ("timeout":ms, default 60000; "async":true: don't wait)
//   {"start":{"action":"SEND","text":"https://..."}}  first line only: the intent MainActivity starts with
//   {"intent":{"action":"SEND","text":"..."}}  delivers a new intent ("type" defaults to text/plain
//       when "text" is given; "data" sets a uri; an action without a dot gets android.intent.action.)
//   {"activityResult":{"requestCode":41,"resultCode":-1,"data":"content://..."}}  answers an activity
//       started for a result (requestCode defaults to the last one started)
//   {"wait":ms}  keeps the app running for ms
//   {"keyReply":{"handled":true}}  the framework's reply to a key event (null too), handed to the
//       engine, which prints "key handled <verdict>"
//   {"share":{"text":"https://..."}}  first line only: starts the share sheet (ShareActivity) instead;
//       then {"tap":"Video"} taps the view showing that text ("[close]", "[dim]" too), {"wait":ms} runs
//       on; after each line it prints "sheet <json>": the texts the sheet shows in order ("[x]"/"[ ]"
//       checks, "[progress]", "(off)" after a disabled button), "toast" and "finishing"
// It prints one line per event: "reply <method> <json>", "error <method> <json>",
// "notImplemented <method>", "timeout <method>", "call <method> <json args>" (a call the app makes to
// Dart), "started <json intent>" (an activity the app starts), "service <class> <json intent>" (a
// service the app starts; it is created and run, as the phone would).
// The main looper is kept running with its clock following real time, so posts from worker threads
// and delayed posts arrive.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import app.collect.MethodCall;
import bridge.Messenger;
import channel.MethodResult;
import app.i18n.CheckView;
import app.i18n.CloseIconView;
import net.calnovia.calnovia_app.MainActivity;
import net.calnovia.calnovia_app.ShareActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = device.RetrieverShadow.class)
public class DartSide {
    private static final String EOF = "\u0000EOF";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(DartSide.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private long clock;
    private int lastRequestCode = -1;
    private int startId;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<AtomicBoolean> outstanding = new ArrayList<>();

    @Test
    public void session() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.trim().isEmpty()) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        device.DeviceStandIns.install(RuntimeEnvironment.getApplication());
        String line = lines.take();
        Intent start = null;
        if (!line.equals(EOF)) {
            JSONObject first = new JSONObject(line);
            if (first.has("share")) {
                share(toIntent(first.getJSONObject("share")), lines);
                return;
            }
            if (first.has("start")) {
                start = toIntent(first.getJSONObject("start"));
                line = null;
            }
        }
        controller = start == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, start);
        controller.setup();
        activity = controller.get();
        Messenger messenger = activity.getEngine().getMessenger();
        messenger.dart = (channel, method, arguments, callback) -> {
            print("call " + method + " " + json(arguments));
            if (callback != null) callback.success(null);
        };
        activity.getEngine().keyResponseHandler = handled -> print("key handled " + handled);
        clock = System.nanoTime();
        pump();
        while (true) {
            if (line == null) {
                line = lines.poll(5, TimeUnit.MILLISECONDS);
                pump();
                continue;
            }
            if (line.equals(EOF)) break;
            try {
                handle(messenger, new JSONObject(line));
            } catch (JSONException e) {
                print("error - " + json(mapOf("code", "INPUT", "message", e.getMessage())));
            }
            line = null;
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && outstanding.stream().anyMatch(d -> !d.get())) pumpSleep();
        controller.pause().stop().destroy();
        pump();
    }

    private void handle(Messenger messenger, JSONObject o) throws JSONException {
        if (o.has("wait")) {
            long until = System.currentTimeMillis() + o.getLong("wait");
            while (System.currentTimeMillis() < until) pumpSleep();
        } else if (o.has("intent")) {
            controller.newIntent(toIntent(o.getJSONObject("intent")));
            pump();
        } else if (o.has("keyReply")) {
            activity.getEngine().keyReply(o.isNull("keyReply") ? null : o.get("keyReply"));
        } else if (o.has("activityResult")) {
            JSONObject r = o.getJSONObject("activityResult");
            Intent data = null;
            if (r.has("data")) data = new Intent().setData(Uri.parse(r.getString("data")));
            ShadowActivity shadow = shadowOf(activity);
            shadow.callOnActivityResult(r.optInt("requestCode", lastRequestCode), r.optInt("resultCode", -1), data);
            pump();
        } else {
            String method = o.getString("method");
            AtomicBoolean done = new AtomicBoolean();
            outstanding.add(done);
            MethodResult result = new MethodResult() {
                @Override
                public void success(Object value) {
                    done.set(true);
                    print("reply " + method + " " + json(value));
                }

                @Override
                public void error(String code, String message, Object details) {
                    done.set(true);
                    print("error " + method + " " + json(mapOf("code", code, "message", message, "details", details)));
                }

                @Override
                public void notImplemented() {
                    done.set(true);
                    print("notImplemented " + method);
                }
            };
            messenger.send(o.optString("channel", "calnovia/main"), new MethodCall(method, toJava(o.opt("args"))), result);
            pump();
            if (o.optBoolean("async")) return;
            long until = System.currentTimeMillis() + o.optLong("timeout", 60_000);
            while (!done.get() && System.currentTimeMillis() < until) pumpSleep();
            if (!done.get()) print("timeout " + method);
        }
    }

    private void pumpSleep() {
        pump();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper up to now (its clock follows real time) and runs what the app started. */
    private void pump() {
        long ms = (System.nanoTime() - clock) / 1_000_000;
        if (ms > 0) {
            clock += ms * 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (ShadowActivity.IntentForResult started; (started = app.getNextStartedActivityForResult()) != null; ) {
            Map<String, Object> m = intentMap(started.intent);
            if (started.requestCode >= 0) {
                lastRequestCode = started.requestCode;
                m.put("requestCode", started.requestCode);
            }
            print("started " + json(m));
        }
        app.clearNextStartedActivities();
        for (Intent s; (s = app.getNextStartedService()) != null; ) runService(s);
        for (Intent s; (s = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = s.getComponent() == null ? null : services.remove(s.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                it.remove();
                c.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        print("service " + name + " " + json(intentMap(intent)));
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            } else {
                c.withIntent(intent);
            }
            c.startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            print("error service " + json(mapOf("code", "SERVICE", "message", e.toString(), "details", null)));
        }
    }

    private void share(Intent intent, BlockingQueue<String> lines) throws Exception {
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        clock = System.nanoTime();
        for (String l = "{}"; !l.equals(EOF); l = lines.take()) {
            JSONObject o = new JSONObject(l);
            if (o.has("tap")) {
                View v = o.getString("tap").equals("[dim]") ? sheet.dim : find(sheet.sheet, o.getString("tap"));
                while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (v == null) print("error tap " + JSONObject.quote(o.getString("tap")));
                else v.performClick();
            }
            long until = System.currentTimeMillis() + o.optLong("wait", 400);
            while (System.currentTimeMillis() < until) pumpSleep();
            List<String> shown = new ArrayList<>();
            if (!sheet.isDestroyed() && sheet.sheet != null) describe(sheet.sheet, shown);
            print("sheet " + json(mapOf("views", shown, "toast", ShadowToast.getTextOfLatestToast(), "finishing", sheet.isFinishing())));
        }
    }

    private static String label(View v) {
        if (v instanceof CloseIconView) return "[close]";
        if (v instanceof CheckView) return ((CheckView) v).checked ? "[x]" : "[ ]";
        if (v instanceof ProgressBar) return "[progress]";
        if (v instanceof TextView) return ((TextView) v).getText() + (v.isEnabled() ? "" : " (off)");
        return null;
    }

    private static void describe(View v, List<String> out) {
        if (label(v) != null) out.add(label(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
    }

    private static View find(View v, String text) {
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return text.equals(label(v)) || v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? v : null;
    }

    private static Intent toIntent(JSONObject o) {
        String action = o.optString("action", Intent.ACTION_SEND);
        if (!action.contains(".")) action = "android.intent.action." + action;
        Intent intent = new Intent(action);
        String text = o.optString("text", null);
        String type = o.optString("type", text != null ? "text/plain" : null);
        Uri data = o.has("data") ? Uri.parse(o.optString("data")) : null;
        if (data != null) intent.setDataAndType(data, type);
        else if (type != null) intent.setType(type);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    @SuppressWarnings("deprecation")
    private static Map<String, Object> intentMap(Intent intent) {
        Map<String, Object> m = new HashMap<>();
        m.put("action", intent.getAction());
        if (intent.getData() != null) m.put("data", intent.getData().toString());
        if (intent.getType() != null) m.put("type", intent.getType());
        if (intent.getComponent() != null) m.put("component", intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> e = new HashMap<>();
            for (String k : extras.keySet()) e.put(k, extras.get(k));
            m.put("extras", e);
        }
        return m;
    }

    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON as Dart's standard codec would hand it over: maps, lists, strings, numbers, booleans. */
    private static Object toJava(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, toJava(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(toJava(a.get(i)));
            return l;
        }
        return v;
    }

    private static Object wrap(Object v) throws JSONException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), wrap(e.getValue()));
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<?>) v) a.put(wrap(x));
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) a.put(wrap(Array.get(v, i)));
            return a;
        }
        if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) return v.toString();
        if (v instanceof Boolean || v instanceof Number || v instanceof String) return v;
        return String.valueOf(v);
    }

    private static String json(Object v) {
        try {
            Object w = wrap(v);
            // org.json writes "/" as "\/"; an escaped backslash is "\\", so dropping the escape is safe.
            return (w instanceof String ? JSONObject.quote((String) w) : String.valueOf(w)).replace("\\/", "/");
        } catch (JSONException e) {
            return JSONObject.quote(String.valueOf(v));
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
