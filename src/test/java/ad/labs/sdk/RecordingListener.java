package ad.labs.sdk;

import java.util.ArrayList;
import java.util.List;

/** Writes down each call of the SDK's listener, in order. */
public class RecordingListener implements AdView.OnAdRequestListener {
    public final List<String> calls = new ArrayList<>();

    @Override public void onAdLoaded() { calls.add("loaded"); }
    @Override public void onAdClick() { calls.add("click"); }
    @Override public void onAdClose() { calls.add("close"); }
    @Override public void onAdRequestFailed() { calls.add("failed"); }
}
