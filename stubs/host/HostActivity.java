// Stand-in for Flutter's FlutterActivity: on create it makes its engine and calls
// configureEngine(engine), where the app registers its channels on the engine's messenger.
package host;

import android.app.Activity;
import android.os.Bundle;

public class HostActivity extends Activity {
    private Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine();
        configureEngine(engine);
    }

    /** Called once the engine exists; subclasses register their channels here. */
    public void configureEngine(Engine engine) {
    }

    public Engine getEngine() {
        return engine;
    }
}
