/*
 * Downloads the feed at the given URL into one string and then pull-parses it. Each item element
 * directly inside the second element becomes an RSSItem, filled from its title, link, image,
 * description and pubDate children, and is added to the returned RSSFeed. Any exception is
 * printed, and the feed is returned with the items added up to that point.
 */
package com.ralrotro.vpn.Util;

import com.ralrotro.vpn.Model.RSSFeed;
import com.ralrotro.vpn.Model.RSSItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParserUtil {

    public static RSSFeed parseXml(URL feedUrl) {
        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        try {
            // 输入流
            HttpURLConnection urlConnection = (HttpURLConnection) feedUrl
                    .openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            // The bytes are decoded with the platform default charset, whatever encoding the
            // response or the XML declaration names.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String nextLine;
            StringBuffer buffer = new StringBuffer();
            // readLine drops the line breaks, so each line gets its break back.
            while ((nextLine = br.readLine()) != null){
                buffer.append(nextLine).append('\n');
            }
            // The whole response is read before parsing starts, so the connection is closed before
            // any XML is examined.
            br.close();
            urlConnection.disconnect();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser(); // 生成解析类
            xmlPullParser.setInput(new StringReader(buffer.toString()));

            // The two nextTag calls step onto the root element and then its first child element,
            // so the loop below walks that child's children (in RSS, the items inside channel).
            xmlPullParser.nextTag();
            xmlPullParser.nextTag();
            // The loop ends at the END_TAG closing that container; text other than whitespace
            // between tags makes nextTag throw, which ends parsing through the catch.
            while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
                if (xmlPullParser.getName().equals("item")) {
                    item = new RSSItem();
                    // nextText reads up to the child's END_TAG, so the next nextTag lands on the
                    // following sibling or on the item's own END_TAG.
                    while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
                        String name = xmlPullParser.getName();

                        if (name.equals("title")) {
                            item.setTitle(xmlPullParser.nextText());
                        } else if (name.equals("link")) {
                            item.setLink(xmlPullParser.nextText());
                        } else if (name.equals("image")) {
                            item.setImage(xmlPullParser.nextText());
                        } else if (name.equals("description")) {
                            item.setDescription(xmlPullParser.nextText());
                        } else if (name.equals("pubDate")) {
                            item.setPubDate(xmlPullParser.nextText());
                        } else {
                            // Unknown children are skipped with all their nested content, so their
                            // inner tags are not read as item fields.
                            skipElement(xmlPullParser);
                        }
                    }
                    // Fields whose tags were absent keep whatever RSSItem starts with.
                    feed.addItem(item);
                } else {
                    skipElement(xmlPullParser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feed;
    }

    /**
     * Expects the parser on a START_TAG and stops after the END_TAG that closes it, past any
     * child elements.
     */
    private static void skipElement(XmlPullParser parser) throws Exception {
        // depth counts the elements still open, starting with the one the parser is on.
        int depth = 1;
        while(true) {
            // A START_TAG adds one and each END_TAG takes one; the method returns once depth
            // reaches 0. For <a><b/></a>, starting on a: b opens (2), b closes (1), a closes (0)
            // and it returns.
            if(parser.next() > 0  && (parser.getEventType() != XmlPullParser.END_TAG || --depth > 0)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) depth++;
                continue;
            }
            return;
        }
    }
}
