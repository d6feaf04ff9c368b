/*
 * Named colour constants as Android ARGB ints, plus a lowercase name lookup table built from them
 * when the class loads. getColorValue resolves a string by first trying that table
 * case-insensitively and then parsing it as a 6- or 8-digit hex colour. getComplementColor inverts
 * the red, green and blue channels of an ARGB int while keeping its alpha.
 */
package com.bririlin.appstudio.util;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;

public class ColorUtils {

    private static final String TAG = "ColorUtils";
    /**
     * Each constant is packed as 0xAARRGGBB with alpha FF, so every named colour is fully opaque.
     */
    public static final int AliceBlue = 0XFFF0F8FF;
    public static final int AntiqueWhite = 0XFFFAEBD7;
    /**
     * Aqua and Cyan share the same value, as do Fuchsia and Magenta, so both names resolve to one
     * colour.
     */
    public static final int Aqua = 0XFF00FFFF;
    public static final int Aquamarine = 0xFF7FFFD4;
    public static final int Azure = 0XFFF0FFFF;
    public static final int Beige = 0XFFF5F5DC;
    public static final int Bisque = 0XFFFFE4C4;
    public static final int Black = 0XFF000000;
    public static final int BlanchedAlmond = 0XFFFFEBCD;
    public static final int Blue = 0XFF0000FF;
    public static final int BlueViolet = 0XFF8A2BE2;
    public static final int Brown = 0XFFA52A2A;
    public static final int BurlyWood = 0XFFDEB887;
    public static final int CadetBlue = 0XFF5F9EA0;
    public static final int Chartreuse = 0XFF7FFF00;
    public static final int Chocolate = 0XFFD2691E;
    public static final int Coral = 0XFFFF7F50;
    public static final int CornflowerBlue = 0XFF6495ED;
    public static final int Cornsilk = 0XFFFFF8DC;
    public static final int Crimson = 0XFFDC143C;
    public static final int Cyan = 0XFF00FFFF;
    public static final int DarkBlue = 0XFF00008B;
    public static final int DarkCyan = 0XFF008B8B;
    public static final int DarkGoldenRod = 0XFFB8860B;
    /**
     * Gray and Grey spellings are separate constants with identical values, so callers may use
     * either.
     */
    public static final int DarkGray = 0XFFA9A9A9;
    public static final int DarkGreen = 0XFF006400;
    public static final int DarkGrey = 0XFFA9A9A9;
    public static final int DarkKhaki = 0XFFBDB76B;
    public static final int DarkMagenta = 0XFF8B008B;
    public static final int DarkOliveGreen = 0XFF556B2F;
    public static final int DarkOrchid = 0XFF9932CC;
    public static final int DarkRed = 0XFF8B0000;
    public static final int DarkSalmon = 0XFFE9967A;
    public static final int DarkSeaGreen = 0XFF8FBC8F;
    public static final int DarkSlateBlue = 0XFF483D8B;
    public static final int DarkSlateGray = 0XFF2F4F4F;
    public static final int DarkSlateGrey = 0XFF2F4F4F;
    public static final int DarkTurquoise = 0XFF00CED1;
    public static final int DarkViolet = 0XFF9400D3;
    /**
     * Spelled with a lowercase "o"; because map keys are lowercased, lookups for "Darkorange" and
     * "DarkOrange" both find it.
     */
    public static final int Darkorange = 0XFFFF8C00;
    public static final int DeepPink = 0XFFFF1493;
    public static final int DeepSkyBlue = 0XFF00BFFF;
    public static final int DimGray = 0XFF696969;
    public static final int DimGrey = 0XFF696969;
    public static final int DodgerBlue = 0XFF1E90FF;
    public static final int FireBrick = 0XFFB22222;
    public static final int FloralWhite = 0XFFFFFAF0;
    public static final int ForestGreen = 0XFF228B22;
    public static final int Fuchsia = 0XFFFF00FF;
    public static final int Gainsboro = 0XFFDCDCDC;
    public static final int GhostWhite = 0XFFF8F8FF;
    public static final int Gold = 0XFFFFD700;
    public static final int GoldenRod = 0XFFDAA520;
    public static final int Gray = 0XFF808080;
    public static final int Green = 0XFF008000;
    public static final int GreenYellow = 0XFFADFF2F;
    public static final int Grey = 0XFF808080;
    public static final int HoneyDew = 0XFFF0FFF0;
    public static final int HotPink = 0XFFFF69B4;
    public static final int IndianRed = 0XFFCD5C5C;
    public static final int Indigo = 0XFF4B0082;
    public static final int Ivory = 0XFFFFFFF0;
    public static final int Khaki = 0XFFF0E68C;
    public static final int Lavender = 0XFFE6E6FA;
    public static final int LavenderBlush = 0XFFFFF0F5;
    public static final int LawnGreen = 0XFF7CFC00;
    public static final int LemonChiffon = 0XFFFFFACD;
    public static final int LightBlue = 0XFFADD8E6;
    public static final int LightCoral = 0XFFF08080;
    public static final int LightCyan = 0XFFE0FFFF;
    public static final int LightGoldenRodYellow = 0XFFFAFAD2;
    public static final int LightGray = 0XFFD3D3D3;
    public static final int LightGreen = 0XFF90EE90;
    public static final int LightGrey = 0XFFD3D3D3;
    public static final int LightPink = 0XFFFFB6C1;
    public static final int LightSalmon = 0XFFFFA07A;
    public static final int LightSeaGreen = 0XFF20B2AA;
    public static final int LightSkyBlue = 0XFF87CEFA;
    public static final int LightSlateGray = 0XFF778899;
    public static final int LightSlateGrey = 0XFF778899;
    public static final int LightSteelBlue = 0XFFB0C4DE;
    public static final int LightYellow = 0XFFFFFFE0;
    public static final int Lime = 0XFF00FF00;
    public static final int LimeGreen = 0XFF32CD32;
    public static final int Linen = 0XFFFAF0E6;
    public static final int Magenta = 0XFFFF00FF;
    public static final int Maroon = 0XFF800000;
    public static final int MediumAquaMarine = 0XFF66CDAA;
    public static final int MediumBlue = 0XFF0000CD;
    public static final int MediumOrchid = 0XFFBA55D3;
    public static final int MediumPurple = 0XFF9370D8;
    public static final int MediumSeaGreen = 0XFF3CB371;
    public static final int MediumSlateBlue = 0XFF7B68EE;
    public static final int MediumSpringGreen = 0XFF00FA9A;
    public static final int MediumTurquoise = 0XFF48D1CC;
    public static final int MediumVioletRed = 0XFFC71585;
    public static final int MidnightBlue = 0XFF191970;
    public static final int MintCream = 0XFFF5FFFA;
    public static final int MistyRose = 0XFFFFE4E1;
    public static final int Moccasin = 0XFFFFE4B5;
    public static final int NavajoWhite = 0XFFFFDEAD;
    public static final int Navy = 0XFF000080;
    public static final int OldLace = 0XFFFDF5E6;
    public static final int Olive = 0XFF808000;
    public static final int OliveDrab = 0XFF6B8E23;
    public static final int Orange = 0XFFFFA500;
    public static final int OrangeRed = 0XFFFF4500;
    public static final int Orchid = 0XFFDA70D6;
    public static final int PaleGoldenRod = 0XFFEEE8AA;
    public static final int PaleGreen = 0XFF98FB98;
    public static final int PaleTurquoise = 0XFFAFEEEE;
    public static final int PaleVioletRed = 0XFFD87093;
    public static final int PapayaWhip = 0XFFFFEFD5;
    public static final int PeachPuff = 0XFFFFDAB9;
    public static final int Peru = 0XFFCD853F;
    public static final int Pink = 0XFFFFC0CB;
    public static final int Plum = 0XFFDDA0DD;
    public static final int PowderBlue = 0XFFB0E0E6;
    public static final int Purple = 0XFF800080;
    public static final int Red = 0XFFFF0000;
    public static final int RosyBrown = 0XFFBC8F8F;
    public static final int RoyalBlue = 0XFF4169E1;
    public static final int SaddleBrown = 0XFF8B4513;
    public static final int Salmon = 0XFFFA8072;
    public static final int SandyBrown = 0XFFF4A460;
    public static final int SeaGreen = 0XFF2E8B57;
    public static final int SeaShell = 0XFFFFF5EE;
    public static final int Sienna = 0XFFA0522D;
    public static final int Silver = 0XFFC0C0C0;
    public static final int SkyBlue = 0XFF87CEEB;
    public static final int SlateBlue = 0XFF6A5ACD;
    public static final int SlateGray = 0XFF708090;
    public static final int SlateGrey = 0XFF708090;
    public static final int Snow = 0XFFFFFAFA;
    public static final int SpringGreen = 0XFF00FF7F;
    public static final int SteelBlue = 0XFF4682B4;
    public static final int Tan = 0XFFD2B48C;
    public static final int Teal = 0XFF008080;
    public static final int Thistle = 0XFFD8BFD8;
    public static final int Tomato = 0XFFFF6347;
    public static final int Turquoise = 0XFF40E0D0;
    public static final int Violet = 0XFFEE82EE;
    public static final int Wheat = 0XFFF5DEB3;
    public static final int White = 0XFFFFFFFF;
    public static final int WhiteSmoke = 0XFFF5F5F5;
    public static final int Yellow = 0XFFFFFF00;
    public static final int YellowGreen = 0XFF9ACD32;
   
    /**
     * Public, static and mutable; keys are always stored lowercase by addToMap, and getColorValue
     * reads it. This declaration must stay above the static block, because static initializers run
     * in textual order and the block would otherwise write into a null map.
     */
    public static HashMap<String, Integer > colorsMap = new HashMap<String, Integer>();
    static {
        // Each named constant is registered under its own name; duplicate values under different
        // names are separate entries, and a repeated key would just overwrite the earlier one.
        addToMap("AliceBlue", AliceBlue);
        addToMap("AntiqueWhite", AntiqueWhite);
        addToMap("Aqua", Aqua);
        addToMap("Aquamarine", Aquamarine);
        addToMap("Azure", Azure);
        addToMap("Beige", Beige);
        addToMap("Bisque", Bisque);
        addToMap("Black", Black);
        addToMap("BlanchedAlmond", BlanchedAlmond);
        addToMap("Blue", Blue);
        addToMap("BlueViolet", BlueViolet);
        addToMap("Brown", Brown);
        addToMap("BurlyWood", BurlyWood);
        addToMap("CadetBlue", CadetBlue);
        addToMap("Chartreuse", Chartreuse);
        addToMap("Chocolate", Chocolate);
        addToMap("Coral", Coral);
        addToMap("CornflowerBlue", CornflowerBlue);
        addToMap("Cornsilk", Cornsilk);
        addToMap("Crimson", Crimson);
        addToMap("Cyan", Cyan);
        addToMap("DarkBlue", DarkBlue);
        addToMap("DarkCyan", DarkCyan);
        addToMap("DarkGoldenRod", DarkGoldenRod);
        // Both spellings of each gray or grey name are registered so either form resolves.
        addToMap("DarkGray",DarkGray);
        	addToMap("DarkGrey",DarkGrey);
        	
        addToMap("DarkGreen", DarkGreen);
        addToMap("DarkKhaki", DarkKhaki);
        addToMap("DarkMagenta", DarkMagenta);
        addToMap("DarkOliveGreen", DarkOliveGreen);
        // Registered as "darkorange" after lowercasing.
        addToMap("Darkorange", Darkorange);
        addToMap("DarkOrchid", DarkOrchid);
        addToMap("DarkRed", DarkRed);
        addToMap("DarkSalmon", DarkSalmon);
        addToMap("DarkSeaGreen", DarkSeaGreen);
        addToMap("DarkSlateBlue", DarkSlateBlue);

        addToMap("DarkSlateGray", DarkSlateGray);
        	addToMap("DarkSlateGrey",DarkSlateGrey);
        	
        addToMap("DarkTurquoise", DarkTurquoise);
        addToMap("DarkViolet", DarkViolet);
       
        addToMap("DeepPink", DeepPink);
        addToMap("DeepSkyBlue", DeepSkyBlue);
        addToMap("DimGray", DimGray);
        addToMap("DimGrey",DimGrey);
        	
        addToMap("DodgerBlue", DodgerBlue);
        addToMap("FireBrick", FireBrick);
        addToMap("FloralWhite", FloralWhite);
        addToMap("ForestGreen", ForestGreen);
        // Fuchsia and Magenta are both added with the same value.
        addToMap("Fuchsia", Fuchsia);
        addToMap("Gainsboro", Gainsboro);
        addToMap("GhostWhite", GhostWhite);
        addToMap("Gold", Gold);
        addToMap("GoldenRod", GoldenRod);
        addToMap("Gray", Gray);
        addToMap("Grey",Grey);
        	
        addToMap("Green", Green);
        addToMap("GreenYellow", GreenYellow);
        addToMap("HoneyDew", HoneyDew);
        addToMap("HotPink", HotPink);
        addToMap("IndianRed", IndianRed);
        addToMap("Indigo", Indigo);
        addToMap("Ivory", Ivory);
        addToMap("Khaki", Khaki);
        addToMap("Lavender", Lavender);
        addToMap("LavenderBlush", LavenderBlush);
        addToMap("LawnGreen", LawnGreen);
        addToMap("LemonChiffon", LemonChiffon);
        addToMap("LightBlue", LightBlue);
        addToMap("LightCoral", LightCoral);
        addToMap("LightCyan", LightCyan);
        addToMap("LightGoldenRodYellow", LightGoldenRodYellow);
        addToMap("LightGray", LightGray);
        	addToMap("LightGrey",LightGrey);
        addToMap("LightGreen", LightGreen);
        addToMap("LightPink", LightPink);
        addToMap("LightSalmon", LightSalmon);
        addToMap("LightSeaGreen", LightSeaGreen);
        addToMap("LightSkyBlue", LightSkyBlue);
        // Both spellings of LightSlateGray are added with the same value.
        addToMap("LightSlateGray", LightSlateGray);	
        	addToMap("LightSlateGrey",LightSlateGrey);
        addToMap("LightSteelBlue", LightSteelBlue);
        addToMap("LightYellow", LightYellow);
        addToMap("Lime", Lime);
        addToMap("LimeGreen", LimeGreen);
        addToMap("Linen", Linen);
        addToMap("Magenta", Magenta);
        addToMap("Maroon", Maroon);
        addToMap("MediumAquaMarine", MediumAquaMarine);
        addToMap("MediumBlue", MediumBlue);
        addToMap("MediumOrchid", MediumOrchid);
        addToMap("MediumPurple", MediumPurple);
        addToMap("MediumSeaGreen", MediumSeaGreen);
        addToMap("MediumSlateBlue", MediumSlateBlue);
        addToMap("MediumSpringGreen", MediumSpringGreen);
        addToMap("MediumTurquoise", MediumTurquoise);
        addToMap("MediumVioletRed", MediumVioletRed);
        addToMap("MidnightBlue", MidnightBlue);
        addToMap("MintCream", MintCream);
        addToMap("MistyRose", MistyRose);
        addToMap("Moccasin", Moccasin);
        addToMap("NavajoWhite", NavajoWhite);
        addToMap("Navy", Navy);
        addToMap("OldLace", OldLace);
        addToMap("Olive", Olive);
        addToMap("OliveDrab", OliveDrab);
        addToMap("Orange", Orange);
        addToMap("OrangeRed", OrangeRed);
        addToMap("Orchid", Orchid);
        addToMap("PaleGoldenRod", PaleGoldenRod);
        addToMap("PaleGreen", PaleGreen);
        addToMap("PaleTurquoise", PaleTurquoise);
        addToMap("PaleVioletRed", PaleVioletRed);
        addToMap("PapayaWhip", PapayaWhip);
        addToMap("PeachPuff", PeachPuff);
        addToMap("Peru", Peru);
        addToMap("Pink", Pink);
        addToMap("Plum", Plum);
        addToMap("PowderBlue", PowderBlue);
        addToMap("Purple", Purple);
        addToMap("Red", Red);
        addToMap("RosyBrown", RosyBrown);
        addToMap("RoyalBlue", RoyalBlue);
        addToMap("SaddleBrown", SaddleBrown);
        addToMap("Salmon", Salmon);
        addToMap("SandyBrown", SandyBrown);
        addToMap("SeaGreen", SeaGreen);
        addToMap("SeaShell", SeaShell);
        addToMap("Sienna", Sienna);
        addToMap("Silver", Silver);
        addToMap("SkyBlue", SkyBlue);
        addToMap("SlateBlue", SlateBlue);
        addToMap("SlateGray", SlateGray);
        	addToMap("SlateGrey",SlateGrey);
        	
        addToMap("Snow", Snow);
        addToMap("SpringGreen", SpringGreen);
        addToMap("SteelBlue", SteelBlue);
        addToMap("Tan", Tan);
        addToMap("Teal", Teal);
        addToMap("Thistle", Thistle);
        addToMap("Tomato", Tomato);
        addToMap("Turquoise", Turquoise);
        addToMap("Violet", Violet);
        addToMap("Wheat", Wheat);
        addToMap("White", White);
        addToMap("WhiteSmoke", WhiteSmoke);
        addToMap("Yellow", Yellow);
        	// Last entry; the map is complete once this static block finishes, before any static
        	// method can run.
        	addToMap("YellowGreen",YellowGreen);
        	
         			
    }

    
    /**
     * Lowercases with Locale.US so keys do not change with the device locale, such as a locale
     * with dotted and dotless i; getColorValue lowercases the same way, making lookups
     * case-insensitive.
     */
    private static void addToMap(String key,Integer value)
    {
    	key=key.toLowerCase(Locale.US);
    	colorsMap.put(key,value);
    }

    /**
     * Inverts each colour channel and keeps alpha. Example: 0xFF336699 gives red 0x33 to 0xCC,
     * green 0x66 to 0x99, blue 0x99 to 0x66, so the result is 0xFFCC9966.
     */
    public static int getComplementColor(int colour) {

        int alpha = Color.alpha(colour);
        int red = Color.red(colour);
        int blue = Color.blue(colour);
        int green = Color.green(colour);
        // The mask is needed because ~ flips all 32 bits of the int; 0x33 becomes 0xFFFFFFCC, and
        // & 0xff keeps only 0xCC.
        red = (~red) & 0xff;
        blue = (~blue) & 0xff;
        green = (~green) & 0xff;

        // Color.argb takes the channels as alpha, red, green, blue, so the order differs from the
        // extraction order above.
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Resolves a name or hex string to an ARGB int, or returns null when neither applies. A null
     * argument throws NullPointerException from the lowercase call, since no null check precedes
     * it.
     */
    public static Integer getColorValue (String color) {
        // Named lookup runs before the "#" is stripped, so "#red" is not a name; it then fails hex
        // parsing and returns null.
        Integer cachedValue = colorsMap.get(color.toLowerCase(Locale.US));
        if(null != cachedValue) {
            Log.e(TAG, "Found in map: " + color);
            return cachedValue;
        }

        // The empty check prevents charAt on an empty string. An empty input, or "#" alone,
        // reaches parseLong as an empty string, which throws and ends in a null return.
        if (!color.isEmpty() && color.charAt(0) == '#'){
            color = color.substring(1);
        }

        try {
            // Radix 16 is parsed into a long so an 8-digit value with a high alpha byte does not
            // overflow. Non-hex characters or more than 16 digits throw NumberFormatException,
            // which the catch below turns into null.
            long result = Long.parseLong(color, 16);

            // Six hex digits carry no alpha, so make the colour opaque
            if (color.length() == 6){
                // Example: "#FF8800" becomes "FF8800" and parses to 0xFF8800. The OR sets the high
                // bytes to give 0xFFFFFFFFFFFF8800, whose low 32 bits are 0xFFFF8800, an opaque
                // colour.
                result |= 0xFFFFFFFFFF000000L;

            } else if (color.length() != 8){
                // Lengths other than 6 or 8 are rejected even when they parse as hex; "abc" gives
                // null.
                return null;
            }
            // The cast keeps the low 32 bits, so an 8-digit input is read as AARRGGBB. Example:
            // "80FF0000" gives 0x80FF0000, with alpha 0x80.
            return (int) result;

        } catch(Exception e){
            Log.e(TAG, "Failed to parse colour.", e);
        }
        return null;
    }

}
