/*
 * Static helpers for text and data conversion that share no state: hex encoding and decoding of
 * strings and byte arrays, whitespace removal, and conversion between second-based timestamps and
 * formatted dates. They also parse a lock model code into a readable description, build random
 * digit codes, validate integers and dates, compare a file name, delete files recursively and pull
 * a value out of an "&&"-separated list of "name::value" entries. getProtocolSort relies on
 * HextoStr and getLockType on isInteger; the rest stand alone.
 */
package com.telnovik.ubase.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeChangeUtils {
  
	
	/**
	 * Each byte of the default-charset encoding becomes two upper-case hex digits followed by a
	 * space, and trim drops the last space, so "AB" gives "41 42". Masking with 0x0f0 before
	 * shifting takes the high nibble of the signed byte, so 0xC3 gives C and then 3.
	 */
	public static String StrtoHex(String str) {
		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs = str.getBytes();
		int bit;

		for (int i = 0; i < bs.length; i++) {
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
			sb.append(' ');
		}
		return sb.toString().trim();
	}
	
	  
	
	
	//16进制转string 
	public static String HextoStr(String s) { 
		// Reads the text two characters at a time, so it must hold hex digits with no spaces. An
		// odd last character is ignored and an unparsable pair leaves a zero byte; "4142" decodes
		// to "AB".
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			try {
				bytes[i] = (byte) (0xff & Integer.parseInt(
						s.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If UTF-8 decoding throws, the input hex text is returned unchanged.
		try {
			s = new String(bytes, "utf-8");// 使用指定的字符集将字节数组构造成字符串
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return s;
	}
	
	
	
	
     /**
      * Writes the first len bytes as lower-case two-digit hex, each followed by a space that stays
      * at the end; len must not exceed the array length. Adding 256 to a negative byte gives its
      * unsigned value, so -1 becomes ff and 5 becomes 05.
      */
     public static String toHexString(byte[] bytes, int len){  
          
         String temp = new String();  
         if(bytes != null){  
            for (int n = 0; n < len; n++) {  
                temp += Integer.toHexString((bytes[n]<0 ? bytes[n]+256:bytes[n])).length()==1 ? "0"+Integer.toHexString((bytes[n]<0 ? bytes[n]+256:bytes[n])):Integer.toHexString((bytes[n]<0 ? bytes[n]+256:bytes[n]));               
                temp += " ";  
            }  
            return temp;  
         }  
         else return "";  
     }  
       
     public static byte[] toByteArray(String HexString) {  
         if(HexString == null){  
             return new byte[0];  
         }  
         char[] ch = HexString.toCharArray();  
         // one spare slot so an odd digit count pads with zero
         char[] temp = new char[ch.length + 1];  
           
        int u=0;   
        for(int i=0; i < ch.length; i++) {  
           // Spaces are skipped, so "ABCD" and "AB CD" give the same bytes; all other characters
           // are kept.
           if( ch[i]==' ') {  
               continue;  
           } else {  
              temp[u]=ch[i];  
              u++;  
           }  
        }  
          
        // An odd count takes in the zero char from the spare slot, so "ABC" becomes nibbles 10,
        // 11, 12, 0 and bytes 0xAB, 0xC0.
        u = u % 2 == 0 ? u : u + 1;  
       
        int[] temp1 = new int[u];  
       
        // Any character that is not a hex digit leaves its nibble at zero.
        for(int i=0; i < u; i++) {  
            if(temp[i] >= '0' && temp[i] <= '9') {  
                 temp1[i]=temp[i] - '0';  
            } else if(temp[i] >= 'a' && temp[i] <= 'f') {  
                 temp1[i]=temp[i] - 'a' + 10;  
            } else if(temp[i] >= 'A' && temp[i] <= 'F') {  
                 temp1[i]=temp[i] - 'A' + 10;  
            }  
         }  
       
        byte[] abt = new byte[u / 2];  
       
        for(int n = 0; n < abt.length; n++) {  
          // High nibble times 16 plus low nibble. The byte cast wraps values above 127, so AB
          // becomes -85.
          abt[n]=(byte)((temp1[2 * n]) * 16 + temp1[2*n+1]);  
       }  
         return abt;  
    }
    
    public static String replaceBlank(String str) {
        String dest = "";
        if (str!=null) {
        	// \s* removes each run of whitespace, and its empty matches replace nothing. Null
        	// input gives an empty string rather than null.
        	Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    public static String replaceRN(String str) {
        // Unlike replaceBlank, null input is returned as null.
        String dest = str;
        if (str!=null) {

            dest = str.replaceAll("\r|\n", "");
        }
        return dest;
    }

    /**
     * 时间戳转换为指定时间日期格式
     * @param format ,如果为空字符传, 就是默认日期格式:"yyyy-MM-dd HH:mm:ss"
     */
    public static String timeStamp2Date(String timestamp, String format) {
        // The text "null" counts as missing, like null or empty.
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The timestamp is in seconds; appending "000" turns it into milliseconds as text, so "12"
        // becomes 12000. Non-numeric input throws NumberFormatException, and the date is formatted
        // in the default time zone.
        return sdf.format(new Date(Long.valueOf(timestamp + "000")));
    }

    /**
     * 日期格式转时间戳(秒)
     */
    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Milliseconds are divided by 1000 and truncated to whole seconds; any parse or
            // pattern failure yields an empty string.
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first two characters are decoded as one hex byte and the next two are kept as text,
     * dropping a leading zero, so "4105" gives "A5"; str needs at least four characters.
     */
    public static String getProtocolSort(String str) {
        String sort = HextoStr(str.substring(0, 2));
        String Ptype = str.substring(2, 4);
        if (Ptype.startsWith("0"))
            Ptype = Ptype.substring(1, 2);
        sort += Ptype;

        return sort;
    }

    /**
     * Builds the description from prefix and suffix rules checked in order, so a later rule can
     * override an earlier one. str must be non-null with at least three characters, since later
     * steps index from the end without a null check.
     */
    public static String getLockType(String str) {

        String sort = "";

        if (str != null && str.startsWith("6068")) {
            sort = "机械锁";
        }
        if (str != null && (str.startsWith("E6068") || str.startsWith("EN6068"))) {
            sort = "电子锁";
        }
        String lockSort = "";
        // A KS or TS ending is rewritten to S, so the standard, series and trim rules below see a
        // plain S ending.
        if (str != null && str.endsWith("KS")) {
            lockSort = " 按键";
            str = str.substring(0, str.length() - 2) + "S";
        }
        if (str != null && str.endsWith("TS")) {
            lockSort = " 触摸";
            str = str.substring(0, str.length() - 2) + "S";
        } else if (str != null && (str.endsWith("ZN") || str.substring(str.length() - 3, str.length() - 1).equals("ZN"))) {
            str = str.replaceAll("ZN", "周年");
        }
        String languageSort = "";
        if (str != null && str.endsWith("E")) {
            languageSort = "英文";
        }
        if (str != null && str.endsWith("C")) {
            languageSort = "中文";
        }

        String standardSort = "";// 标准
        // Only the first matching letter counts. S is looked for in the last three positions, the
        // other letters in the last two.
        if (str != null && (str.endsWith("S") || str.substring(str.length() - 2, str.length() - 1).equals("S") || str.substring(str.length() - 3, str.length() - 2).equals("S"))) {
            standardSort = "标准";
        } else if (str != null && (str.endsWith("B") || str.substring(str.length() - 2, str.length() - 1).equals("B"))) {
            standardSort = "蓝牙";
        } else if (str != null && (str.endsWith("D") || str.substring(str.length() - 2, str.length() - 1).equals("D"))) {
            standardSort = "狄耐克";
        } else if (str != null && (str.endsWith("W") || str.substring(str.length() - 2, str.length() - 1).equals("W"))) {
            standardSort = "WiFi";
        } else if (str != null && (str.endsWith("Z") || str.substring(str.length() - 2, str.length() - 1).equals("Z"))) {
            standardSort = "ZigBee";
        } else if (str != null && (str.endsWith("G") || str.substring(str.length() - 2, str.length() - 1).equals("G"))) {
            standardSort = "君和";
        } else if (str != null && (str.endsWith("F") || str.substring(str.length() - 2, str.length() - 1).equals("F"))) {
            standardSort = "一卡通定制";
        } else if (str != null && (str.endsWith("YY") || str.substring(str.length() - 2, str.length() - 1).equals("Y"))) {
            standardSort = "英越双语";
        } else
            standardSort = "未知";
        // trimLength is how many trailing characters are cut when forming the model: 1 by default,
        // 2 after a language letter, YY or S2, and 3 for a 2 followed by a language letter.
        int trimLength = 1;
        if (str.endsWith("E") || str.endsWith("C") || str.endsWith("YY") ||str.endsWith("S2")) {
            trimLength = 2;
        }
        if (str.endsWith("2E") || str.endsWith("2C")) {
            trimLength = 3;
        }
        // A C preceded by a digit, or by a sign character that isInteger also accepts, replaces
        // the whole description with one fixed label and cuts only the C.
        if (str.endsWith("C") && TypeChangeUtils.isInteger(str.substring(str.length() - 2, str.length() - 1))) {
            sort = "机械锁一卡通定制标准";
            standardSort = "";
            languageSort = "";
            trimLength = 1;
        }
        String lockXL = "";
        // Series labels apply only to these exact codes, compared after the KS/TS and ZN rewrites.
        if (str.equals("P301S") || str.equals("6068S")) {
            lockXL = "（F系列)";
        }if (str.equals("6068S2") || str.equals("P301S2")) {
            lockXL = "（G系列)";
        }
        String hda = "";
        // An H in the second-to-last position removes every H from the code and adds its label.
        if (str.substring(str.length() - 2, str.length() - 1).equals("H")) {
            str = str.replace("H", "");
            hda = "华大";
        }
        // trimLength characters are cut first, then every E is removed. For example, "6068SE"
        // gives "6068".
        String model = str.substring(0, str.length() - trimLength).replace("E", "");
        // Empty parts add nothing. "6068SE" yields 6068 followed by the labels chosen for the 6068
        // prefix, the E ending and the S, then the closing label.
        return model + lockSort  + hda + sort + languageSort + standardSort + "版" + lockXL;
    }
    
    public static  String getRandomCode(int length) {
    	String str="";
    	for(int i=0; i<length; i++){    
    	   // Each character is a digit from 0 to 9; a length of zero or less gives an empty
    	   // string.
    	   str+=String.valueOf((int) (Math.random()*10));
    	} 
    	return str;
    }
    
    
    public static boolean isInteger(String str){  
         // Matches an optional sign followed by any number of digits, including none, so "", "-"
         // and "+" match too; null input throws.
         Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");  
         return pattern.matcher(str).matches();  
       } 
    
    /**
     * Whether date is a date in the SimpleDateFormat pattern format, not leniently.
     */
    public static boolean isDate(String date,String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Non-lenient parsing rejects out-of-range fields such as month 13. parse may stop
            // after a matching prefix, so trailing text is not rejected. Any exception, including
            // one from a bad pattern, gives false.
            sdf.setLenient(false);
            sdf.parse(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    
    public Boolean isBoolBin(String url,String binUrl) {
    	// The file name is the text after the last '/', or the whole url when it has none, so
    	// "a/b/fw.bin" gives "fw.bin". The result is true only when that name equals binUrl
    	// exactly.
    	String filename=url==null ? null : url.substring(url.lastIndexOf("/") + 1); 
        System.out.println("  filename "+filename);
    	if(url!=null && binUrl!=null && filename.equals(binUrl)) {
    		return true;
    	}
      return false;
    }

    /**
     * Deletes a file or a whole directory tree recursively, and answers whether url was deleted.
     */
    public static Boolean cleanFileByUrl(String url) {
        Boolean flag=false;
        File file = new File(url);
        if(!file.exists()){
            return flag;
        }
        // A path whose listing is null is deleted directly, like a file.
        if(file.isFile() || file.list() == null){
            flag = file.delete();
            System.out.println("删除了"+file.getName());
        }else{
            File[] files = file.listFiles();
            // Children are deleted depth-first because File.delete only removes empty directories.
            // Their results are ignored, but a child that remains makes the parent's delete return
            // false.
            for(File child : files){
                cleanFileByUrl(child.getAbsolutePath());
            }
            flag = file.delete();
            System.out.println("删除了"+file.getName());
        }

        return flag;
    }


     public static String getDataToFile(String data,String name,String type,int index,String regex){
         // Entries are separated by && and hold name::value; the limit -1 keeps empty trailing
         // entries.
         String[] info = data.split("&&", -1);
         for(int i=0;i<info.length;i++){
             // contains matches any entry whose text includes name::, so a longer name ending in
             // the same text also matches. The first entry with a non-empty value and a known type
             // wins; other entries are passed over.
             if(info[i].contains(name+"::")){
                 // Only the part between the first and second :: is taken, so a value containing
                 // :: is cut there.
                 String value=info[i].split("::",-1)[1];
                 System.out.println(" data1  " +value + "    length:  "+value.length());
                 if(!value.equals("")&&"string".equals(type) ){
                     return value;
                 }else  if(!value.equals("")&&"array".equals(type) ){
                     // An array value looks like [a,b,c]: the first and last characters are cut,
                     // the rest is split on commas and item index is returned, so index 1 gives b.
                     // An index out of range throws.
                     String items=value.substring(1,value.length()-1); //去除首位[,]
                     return items.split(",",-1)[index];
                 }else  if(!value.equals("")&&"json".equals(type) ){
                     return value;
                 }
             }
         }
         return "";
     }

}
