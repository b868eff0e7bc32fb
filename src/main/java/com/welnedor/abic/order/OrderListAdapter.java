/*
 * Turns a JSONArray of orders into list rows, showing each row differently according to the type
 * string fixed at construction. Only "not_exchanged" rows get a code and a cancel button. The
 * cancel button passes the row's order object to the registered OnCancelCallback. Other types show
 * a status message with an optional update date. Each row also loads a title image and an optional
 * QR image with Glide and rebuilds its add-on lines. toBitmap and generatorCode can draw a QR code
 * as a bitmap locally.
 */
package com.welnedor.abic.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnedor.abic.R;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.OnCancelCallback;

public class OrderListAdapter extends BaseAdapter {
    private Context ctx;

    private LayoutInflater mInflater;
    /**
     * Each element is an order object with an "Events" ticket, order fields such as "amount",
     * "code" and "qrcode", and a "TicketAddOns" array.
     */
    private JSONArray dataArray;
    private String title, type;
    private AQuery aq;

    private OnCancelCallback callback;

    public void setOnCancelCallback(OnCancelCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when no callback has been set.
     */
    protected void notifyOnCancel(JSONObject item) {
        if (callback != null) {
            callback.onCancel(item);
        }
    }

    /**
     * Captured once in the constructor, so it reflects when the adapter was built, not when a row
     * is drawn.
     */
    private Timestamp timestamp_now;
    private static final String TAG = OrderListAdapter.class.getSimpleName();

    public OrderListAdapter(Context context, JSONArray dataArray, String type) {
        this.ctx = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
        this.dataArray = dataArray;

        Date date = new Date();
        timestamp_now = new Timestamp(date.getTime());
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    /**
     * Returns null when the element at that position is not a JSON object.
     */
    @Override
    public JSONObject getItem(int position) {
        try {
            return dataArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        //inflate view
        if (itemView == null)
            itemView = mInflater.inflate(R.layout.order_list_item, parent, false);

        // The shared aq field is rebound to the current row on every call, so it always points at
        // the row drawn last.
        aq = new AQuery(itemView);
        final JSONObject item = getItem(position);
        JSONObject ticket = item.optJSONObject("Events");

        //Show name
        aq.id(R.id.text_name).text(ticket.optString("name"));
        // Takes the first ten characters of each time, the date part of a "yyyy-MM-dd HH:mm:ss"
        // value. Shorter strings make substring throw.
        String text_date = ticket.optString("event_start_time").substring(0, 10) + "~" + ticket.optString("event_end_time").substring(0, 10);

        String event_end_time = ticket.optString("event_end_time");
        // Timestamp.valueOf accepts only the JDBC timestamp format and throws
        // IllegalArgumentException on anything else, including an empty string.
        Timestamp timeStamp = Timestamp.valueOf(event_end_time);
        Log.d(TAG, "timeStamp " + ticket.optString("name") + ":" + timeStamp);
        Log.d(TAG, ticket.optString("name") + " " + timestamp_now + " timeStamp after" + timestamp_now.after(timeStamp) + " " + timeStamp);

        aq.id(R.id.text_date).text(text_date);
        aq.id(R.id.text_price).text(item.optString("amount"));

        if (type.equals("not_exchanged")) {
            aq.id(R.id.text_code_title).visible();
            aq.id(R.id.text_code).text(item.optString("code"));

            aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyOnCancel(item);
                }
            });
        } else {
            String message = "";
            String status = "";

            // A type outside the three known ones leaves status empty, so the message is just the
            // prefix.
            switch (type) {
                case "exchanged":
                    status = "兌換";
                    break;
                case "canceled":
                    status = "取消";
                    break;
                case "expired":
                    status = "過期";
                    break;
                default:
                    break;
            }

            message = "已" + status;

            // The update date is added only when update_time is longer than ten characters, and
            // only its first ten characters are used.
            if (item.optString("update_time").length() > 10) {
                message = "已於 " + item.optString("update_time").substring(0, 10) + " " + status;
            }

            aq.id(R.id.text_code_title).gone();
            aq.id(R.id.text_code).text(message);
            aq.id(R.id.btn_cancel).gone();
        }

        //Set image
        String imgURL = ticket.optString("image").trim();
        // A value without "http" is treated as a path on the image host and prefixed with it.
        if (!imgURL.contains("http"))   imgURL = "https://www-image-cdn.familyfun.example" + imgURL;

        Glide.with(ctx)
                .load(imgURL)
                .centerCrop()
                .placeholder(R.drawable.bg_image_default)
                .crossFade()
                .into(aq.id(R.id.img_title).getImageView());

        // The QR image is hidden when it is null or empty, and always for expired or canceled
        // orders.
        if (item.isNull("qrcode") || item.optString("qrcode").isEmpty() || type.equals("expired") || type.equals("canceled")) {
            aq.id(R.id.img_code).gone();
        } else {
            // A recycled row may have hidden the code image
            aq.id(R.id.img_code).visible();
            Glide.with(ctx)
                    .load(item.optString("qrcode"))
                    .centerCrop()
                    .placeholder(R.drawable.bg_image_default)
                    .crossFade()
                    .into(aq.id(R.id.img_code).getImageView());
        }

        //Show AddOns
        LinearLayout layout_addOns_holder = (LinearLayout)aq.id(R.id.layout_addOns_holder).getView();
        // Recycled rows still hold the add-on views of their previous order, so the holder is
        // cleared before being filled again.
        layout_addOns_holder.removeAllViews();

        JSONArray ticketAddOns = item.optJSONArray("TicketAddOns");
        for (int pos = 0 ; pos < ticketAddOns.length() ; pos++) {
            final JSONObject ticketAddOn = ticketAddOns.optJSONObject(pos);
            View view = View.inflate(ctx, R.layout.item_add_ons_order, null);

            AQuery addOnAq = new AQuery(view);
            int count = ticketAddOn.optInt("quantity");
            int price = ticketAddOn.optJSONObject("AddOn").optInt("price");

            addOnAq.id(R.id.text_name).text(ticketAddOn.optJSONObject("AddOn").optString("name"));
            addOnAq.id(R.id.text_price).text(String.valueOf(price));
            addOnAq.id(R.id.text_count).text(String.valueOf(count));
            // The line total is quantity times unit price; for example, quantity 2 at price 150
            // shows 300.
            addOnAq.id(R.id.text_amount).text(String.valueOf(count*price));

            //Add view to the holder
            layout_addOns_holder.addView(view);
        }

        return itemView;
    }

    /**
     * Encodes content as a 400 by 400 QR matrix and draws it with toBitmap. Returns null if
     * encoding fails.
     */
    private Bitmap generatorCode(String content) {
        //generate QRCode
        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        try {
            BitMatrix qrCodeBitMartix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap qrCodeMap = toBitmap(qrCodeBitMartix);
            return qrCodeMap;
        } catch (WriterException e) {
            Log.e(TAG, "generatorCode error");
        }

        return null;
    }

    public static Bitmap toBitmap(BitMatrix matrix) {
        //Draw the bit matrix as a black-and-white bitmap
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // RGB_565 is enough, because each pixel is drawn only black or white.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bmp;
    }
}
