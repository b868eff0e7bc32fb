/*
 * Supplies fixed navigation data for the app as freshly built org.json arrays: drawer entries, a
 * short main-menu list, topic categories with their search endpoints, and a list of regions with
 * numeric codes. The string constants are the visible labels, and the builders put them under each
 * entry's "title" key, so other code can recognise an entry by comparing its title with the
 * constant. Each builder makes a new array on every call, so a caller can modify the result
 * without affecting later calls.
 */
package com.welnedor.abic.util;

import android.view.Menu;
import android.view.SubMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and nothing here keeps state between calls.
 */
public class MainMenu{

    /**
     * These labels also act as identifiers for matching entries; reader keeps a trailing space, so
     * an exact comparison against it must include that space.
     */
    public static final String home = "首頁";
    public static final String search = "尋找景點";
    public static final String news = "最新消息";
    public static final String fav = "我的收藏";
    public static final String fav_menu = "收藏";
    public static final String unfav_menu = "取消收藏";
    public static final String history = "歷史瀏覽";
    public static final String location = "附近景點";
    public static final String sort = "排序方式";
    public static final String location_map = "地圖模式";
    public static final String search_advanced = "進階搜尋";
    public static final String shopping = "採買清單";
    public static final String order = "待兌優惠券";
    public static final String user = "個人首頁";
    public static final String subject = "主題分類";
    public static final String topRate = "最高評分";
    public static final String event = "好康優惠";
    public static final String latest = "最新景點";
    public static final String login = "登入";
    public static final String logout = "登出";
    public static final String abouts= "關於";
    public static final String setting = "設定";
    public static final String checkPlace = "去過哪裡";
    public static final String function = "功能";
    public static final String fallowing = "我的訂閱";
    public static final String comment = "意見回饋與支援";
    public static final String reader = "景點介紹 ";
    public static final String latest_comment = "最新留言";
    public static final String facebook = "粉絲頁";

    public static final int searchfragment_requestCode = 10001;

    public static JSONArray getDrawerDataArray(){

        // Starts as an empty array. If any put in the chain below throws, the assignment never
        // happens, the exception is only printed, and the caller still gets an empty array rather
        // than null.
        JSONArray drawerItems = new JSONArray();
        try {
            // Entries keep their put order, and their keys differ. Most carry a url. The subject
            // entry carries id, categoryApi and a showSection flag of false instead. The last two
            // carry only a title, so readers of these objects should use optional lookups. The
            // subject entry repeats the id "001" and the endpoint of the first entry in
            // getCategoryArray.
            drawerItems = new JSONArray()
                    .put(new JSONObject().put("title", MainMenu.home).put("url", "https://www.family-trips.example/?area=5").put("section_name", "個人首頁"))
                    .put(new JSONObject().put("title", MainMenu.location).put("url", "https://www.family-trips.example/?area=5").put("section_name","個人首頁"))
                    .put(new JSONObject().put("title", MainMenu.search).put("url", "https://www.family-trips.example/?tag=32&q=%E6%B2%99").put("section_name","個人首頁"))
                    .put(new JSONObject().put("id", "001").put("title", MainMenu.subject).put("categoryApi", "https://api.family-trips.example/api/search/tag/70/").put("section_name",MainMenu.subject).put("showSection",false))
                    .put(new JSONObject().put("title", MainMenu.fav).put("url", "https://www.family-trips.example/?area=5").put("section_name", "個人首頁"))
                    .put(new JSONObject().put("title", MainMenu.latest_comment).put("url", "https://www.family-trips.example/comments/"))
                    .put(new JSONObject().put("title", MainMenu.checkPlace).put("url", "https://www.family-trips.example/comments/"))
                    .put(new JSONObject().put("title", MainMenu.facebook).put("url", "https://www.facebook.com/family-trips.example"))
                    .put(new JSONObject().put("title", MainMenu.abouts).put("url", "https://www.family-trips.example/comments/"))
                    .put(new JSONObject().put("title", MainMenu.order))
                    .put(new JSONObject().put("title", MainMenu.login));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return drawerItems;
    }

    public static JSONArray getMenuArray(){

        JSONArray menu = new JSONArray();
        try {
            // Two entries; the info text on the subject entry names three of the category titles
            // from getCategoryArray.
            menu = new JSONArray()
                    .put(new JSONObject().put("title", MainMenu.user))
                    .put(new JSONObject().put("title", MainMenu.subject).put("info", "免費景點、海水浴場、觀光工廠"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return menu;
    }

    public static JSONArray getCategoryArray(){

        JSONArray category = new JSONArray();
        try {
            // Ids run from "001" to "013" as zero-padded strings, so they also sort correctly as
            // text. The last path segment of each categoryApi holds one tag number or several
            // comma-separated ones. The final entry uses an area path instead, and its number,
            // 100, is the same code that getAreaArray gives its last entry. Every entry shares the
            // subject section name.
            category = new JSONArray()
                    .put(new JSONObject().put("id", "001").put("title", "免費景點").put("categoryApi", "https://api.family-trips.example/api/search/tag/70/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "002").put("title", "玩水場所").put("categoryApi", "https://api.family-trips.example/api/search/tag/51/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "003").put("title", "海水浴場").put("categoryApi", "https://api.family-trips.example/api/search/tag/90/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "004").put("title", "觀光工廠").put("categoryApi", "https://api.family-trips.example/api/search/tag/56/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "005").put("title", "農牧場").put("categoryApi", "https://api.family-trips.example/api/search/tag/85/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "006").put("title", "室內景點").put("categoryApi", "https://api.family-trips.example/api/search/tag/32/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "007").put("title", "各地親子館").put("categoryApi", "https://api.family-trips.example/api/search/tag/32,50,63/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "008").put("title", "特色餐廳").put("categoryApi", "https://api.family-trips.example/api/search/tag/2,32,50/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "009").put("title", "戶外公園").put("categoryApi", "https://api.family-trips.example/api/search/tag/63,69,70,75/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "010").put("title", "主題樂園").put("categoryApi", "https://api.family-trips.example/api/search/tag/64/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "011").put("title", "博物館").put("categoryApi", "https://api.family-trips.example/api/search/tag/79/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "012").put("title", "住宿景點").put("categoryApi", "https://api.family-trips.example/api/search/tag/76/").put("section_name",MainMenu.subject))
                    .put(new JSONObject().put("id", "013").put("title", "國外景點").put("categoryApi", "https://api.family-trips.example/api/search/area/100/").put("section_name",MainMenu.subject));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return category;
    }

    public static JSONArray getAreaArray(){

        JSONArray area = new JSONArray();
        try {
            // Each value is a region code kept as a string. The codes are out of list order and
            // skip numbers: "12" sits at index 11, after "13", and 3, 9, 15 and 17 never occur.
            // Code must therefore look entries up by value and never derive an index from it. Of
            // the 21 entries, only the first entry of each of five regions carries section_name
            // with showSection true, and the entries after it carry neither. The first entry,
            // value "0", comes before any section.
            area = new JSONArray()
                    .put(new JSONObject().put("name","全部").put("value","0"))
                    .put(new JSONObject().put("name","台北").put("value","1").put("section_name","北部").put("showSection",true))
                    .put(new JSONObject().put("name","基隆").put("value","2"))
                    .put(new JSONObject().put("name","宜蘭").put("value","4"))
                    .put(new JSONObject().put("name","新竹").put("value","5"))
                    .put(new JSONObject().put("name","桃園").put("value","6"))
                    .put(new JSONObject().put("name","苗栗").put("value","7").put("section_name","中部").put("showSection",true))
                    .put(new JSONObject().put("name","台中").put("value","8"))
                    .put(new JSONObject().put("name","彰化").put("value","10"))
                    .put(new JSONObject().put("name","南投").put("value","11"))
                    .put(new JSONObject().put("name","雲林").put("value","13").put("section_name","南部").put("showSection",true))
                    .put(new JSONObject().put("name","嘉義").put("value","12"))
                    .put(new JSONObject().put("name","台南").put("value","14"))
                    .put(new JSONObject().put("name","高雄").put("value","16"))
                    .put(new JSONObject().put("name","屏東").put("value","19"))
                    .put(new JSONObject().put("name","花蓮").put("value","21").put("section_name","東部").put("showSection",true))
                    .put(new JSONObject().put("name","台東").put("value","20"))
                    .put(new JSONObject().put("name","澎湖").put("value","18").put("section_name","外島").put("showSection",true))
                    .put(new JSONObject().put("name","金門").put("value","22"))
                    .put(new JSONObject().put("name","馬祖").put("value","23"))
                    .put(new JSONObject().put("name","國外").put("value","100"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return area;
    }

    public static void addItem(SubMenu submenu, String name){
        // Uses the title-only overload of Menu.add, so the item gets no group, id or order, and
        // callers can tell such items apart only by title.
        submenu.add(name);
    }

    public static void addMainMenu(Menu menu){
    }
}
