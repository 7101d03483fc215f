/*
 * Reads XML with Android's pull parser: a game list into GameBean objects, a boot-config reply
 * into a success flag, and a device ID fetched over HTTP. Each loop walks events until
 * END_DOCUMENT. For a tag whose text it needs, it calls next() once and reads getText(), so the
 * text must follow the start tag directly, with no whitespace or nested tag between.
 */
package com.welmerio.sdk.billing.utils;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ParseXml {
    /**
     * The id, name, provider and tel tags must sit inside a game element, since downGame is null
     * outside one. Each game is added to the list at its closing tag.
     */
    public static List<GameBean> parse(InputStream is) throws Exception {
        List<GameBean> list = null;
        GameBean downGame = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");

        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
                .next()) {

            switch (type) {

                case XmlPullParser.START_DOCUMENT:
                    // The first event is always START_DOCUMENT, so a document with no games gives
                    // an empty list rather than null.
                    list = new ArrayList<GameBean>();
                    break;

                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("game")) {
                        downGame = new GameBean();
                    } else if (parser.getName().equals("id")) {
                        parser.next();
                        // Non-numeric id text throws NumberFormatException, which propagates to
                        // the caller.
                        downGame.setGameId(Integer.parseInt(parser.getText()));
                    } else if (parser.getName().equals("name")) {
                        parser.next();
                        downGame.setGameName(parser.getText());
                    } else if (parser.getName().equals("provider")) {
                        parser.next();
                        downGame.setProvider(parser.getText());
                    } else if (parser.getName().equals("tel")) {
                        parser.next();
                        downGame.setServiceTel(parser.getText());
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("game")) {
                        list.add(downGame);
                        downGame = null;
                    }
                    break;
                default:
                    break;

            }

        }
        return list;
    }

    /**
     * Returns true if any state element holds "111", and a later state with another value does not
     * reset it. The EPG attribute of address is only logged.
     */
    public static boolean parseAllAddress(InputStream is) throws Exception {
        boolean state = false;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");

        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
                .next()) {
            switch (type) {
                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("state")) {
                        parser.next();
                        if ("111".equals(parser.getText())) {
                            state = true;
                        }

                    } else if (parser.getName().equals("address")) {
                        String epg = parser.getAttributeValue(null, "EPG");
                        parser.next();
                        Log.i("ParseXml", "epg:" + epg);

                    }
                    break;

                default:
                    break;

            }

        }

        return state;

    }

    public static String parseXmlDeviceId(String path) throws Exception {
        String deviceId = "";
        URL url = new URL(path);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        InputStream is = null;
        try {
            is = httpURLConnection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
                    .next()) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("deviceId")) {
                            parser.next();
                            deviceId = parser.getText();
                            // Returning here still runs the finally block, which closes the stream
                            // and disconnects.
                            return deviceId;
                        }

                        break;
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
            httpURLConnection.disconnect();
        }

        // An empty string means no deviceId element was found. Connection, HTTP error and parse
        // exceptions are thrown to the caller instead.
        return deviceId;


    }

}
