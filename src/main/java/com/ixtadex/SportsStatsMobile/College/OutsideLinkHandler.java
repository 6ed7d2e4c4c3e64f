/*
 * Handles an incoming link with no UI: it opens MainActivity, passing an id taken from article,
 * collection or youtube page names, and then finishes.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutsideLinkHandler extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent;

        String url = getIntent().getDataString();
        if (url != null)        {

            // Captures the text between the underscore and ".html", anywhere in the URL;
            // "article_12345.html" gives "12345", and greedy matching turns "article_a_b.html"
            // into "a_b".
            Pattern r = Pattern.compile("(article|collection|youtube)_(.+)[.]html");
            Matcher m = r.matcher(url);
            if (m.find( )) {

                myIntent = new Intent(OutsideLinkHandler.this, MainActivity.class);
                myIntent.putExtra("menu", "");
                myIntent.putExtra("id", m.group(2));

                startActivity(myIntent);
            } else {
                myIntent = new Intent(OutsideLinkHandler.this, MainActivity.class);
                startActivity(myIntent);
            }

        }

        // Finishes in every case, including a link with no data, so this activity never stays on
        // the back stack.
        finish();

    }

}
