/*
 * Encodes a path segment by segment with form encoding while keeping the slashes, and decodes it
 * back, returning the input unchanged on failure.
 */
package com.zalletia.belnenex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLHelper{

	private URLHelper(){
		//not instantiable
	}

	/**
	 * Example: "my dir/a b" splits into "my dir" and "a b", giving "my+dir/a+b/"; the final slash
	 * is then dropped because the input has none.
	 */
	public static String encodePath(String path){
		
		StringBuilder pathEncoded = new StringBuilder();
		for (String component : path.split("/")){
			try{
				pathEncoded.append(URLEncoder.encode(component, "utf-8"));
				pathEncoded.append("/");
			} catch (UnsupportedEncodingException e){
				return path;
			}
		}
		if (!path.endsWith("/"))
			pathEncoded.deleteCharAt(pathEncoded.length() - 1);
		return pathEncoded.toString();
	}

	public static String decodePath(String path){

		String pathDecoded = path;
		try{ 
			pathDecoded = URLDecoder.decode(path, "utf-8");
		} catch (Exception e){
			//will return passed param
		}
		return pathDecoded;
	}
}
