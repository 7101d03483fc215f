package com.welmerio.example;

import android.app.Activity;
import android.os.Bundle;

import com.welmerio.sdk.billing.api.GameInterface;

/** The example game: it starts the SDK as a game does and prints what the callback gets. */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback only prints what initializeApp delivers, so running this shows the status
        // code and extra text a game would receive.
        GameInterface.initializeApp(this, 1001, "Example Game", "Example Studio", "400-000-0000",
                new GameInterface.IAppUidCallback() {
                    public void onResult(int statusCode, String extra) {
                        System.out.println("initializeApp callback: " + statusCode + ", " + extra);
                    }
                });
    }
}
