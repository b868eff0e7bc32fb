/*
 * Turns a device region code or locale string into a value from a fixed supported set, and falls
 * back to "US" or "en-US" for anything else. Each lookup builds its static map lazily on the first
 * call and reuses it afterwards. Every call logs both the input and the result.
 */
package com.welnedor.abic.search;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Local {

    /**
     * lmap holds languages and rmap holds regions. Both stay null until their getter first runs.
     */
    private static Map<String,String> lmap,rmap;

    /**
     * Matching is exact and case-sensitive. Example: "DE" returns "DE", while "JP", "de" and null
     * all return "US", because HashMap's containsKey(null) is false when there is no null key.
     */
    public static String getRegion(String region)
    {
        String result;
        // This local shadows the field but refers to the same cached map.
        Map<String,String> rmap = getRegionMap();
        if (rmap.containsKey(region)) {
            result = rmap.get(region);
        } else {
            result = "US";
        }
        Log.d("Local","region = "+region+", result = "+result);
        return result;
    }

    private static Map<String,String> getRegionMap()
    {
        // Every region maps to itself, so the map only acts as a list of accepted codes. Putting
        // "FR" a second time simply replaces the same entry.
        if (rmap==null) {
            rmap = new HashMap<>();


            rmap.put("CZ","CZ");
            rmap.put("FR","FR");
            rmap.put("DE","DE");
            rmap.put("IT","IT");
            rmap.put("NL","NL");
            rmap.put("PL","PL");
            rmap.put("RU","RU");
            rmap.put("FR","FR");
            rmap.put("ES","ES");
            rmap.put("SE","SE");
            rmap.put("TW","TW");
        }
        return rmap;
    }


    /**
     * Keys use the underscore form, such as "pt_BR", and values use the hyphenated form, such as
     * "pt-BR". Example: "de_DE" returns "de-DE", while "de_AT" or a bare "de" falls back to
     * "en-US".
     */
    public static String getLanguage(String language)
    {
        String result;
        Map<String,String> lmap = getLanguageMap();
        if (lmap.containsKey(language)) {
            result = lmap.get(language);
        } else {
            result = "en-US";
        }
        Log.d("Local","language = "+language+", result = "+result);
        return result;
    }

    /**
     * Both Portuguese and both Spanish variants are listed separately, so each regional variant
     * maps only to itself.
     */
    private static Map<String,String> getLanguageMap() {
        if (lmap == null) {
            lmap = new HashMap<>();
            lmap.put("cs_CZ","cs-CZ");
            lmap.put("da_DK","da-DK");
            lmap.put("fr_FR","fr-FR");
            lmap.put("de_DE","de-DE");
            lmap.put("el_GR","el-GR");
            lmap.put("it_IT","it-IT");
            lmap.put("nl_NL","nl-NL");
            lmap.put("pl_PL","pl-PL");
            lmap.put("pt_BR","pt-BR");
            lmap.put("pt_PT","pt-PT");
            lmap.put("ro_RO","ro-RO");
            lmap.put("ru_RU","ru-RU");
            lmap.put("es_ES","es-ES");
            lmap.put("es_MX","es-MX");
            lmap.put("sv_SE","sv-SE");
            lmap.put("zh_TW","zh-TW");
            lmap.put("ar_EG","ar-EG");
            lmap.put("fi_FI","fi-FI");
            lmap.put("hu_HU","hu-HU");
            lmap.put("id_ID","id-ID");
            lmap.put("nb_NO","nb-NO");
            lmap.put("th_TH","th-TH");
            lmap.put("uk_UA","uk-UA");
        }

        return lmap;
    }
}
