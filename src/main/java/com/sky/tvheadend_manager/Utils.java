/*
 * Finds nested entries under a folder and moves JSON between files and objects. getFile walks a
 * chain of names down from a starting folder. parseJson gets text in one of two ways: from the
 * native processfile when compressFile is true, or by reading the file as UTF-8. It then maps the
 * JSON object onto the requested class with Gson. writeJsonToFile replaces a file's contents with
 * a UTF-8 string. I/O errors are printed and come back as null or false.
 */
package com.sky.tvheadend_manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

public class Utils {

	private static native String processfile (String file_path);
	
	/**
	 * Each name must appear in the listing of the folder reached so far. For example,
	 * getFile(root, "a", "b") finds "a" in root, moves to root/a, lists it and looks for "b". It
	 * returns null when a name is missing, when a matched entry that must be descended into is not
	 * a directory, or when nothing was descended into at all.
	 */
	public static File getFile(File parent_folder, String... subfolder)
	{
		File ret = parent_folder;
		String[] files = parent_folder.list();
		boolean find = false;
		if(files != null)
		{
			for(String sub : subfolder)
			{
				// The listing moves to the previous match only when another name follows, so the
				// last match may be a plain file.
				if(find == true)
				{
					if(ret.isDirectory())
					{
						files = ret.list();
						find = false;
					}
					else
					{
						return null;
					}
				}
				for(String entry:files)
				{
					if(entry.equals(sub))
					{
						// The path is built by joining strings with "/", not with the File(parent,
						// child) constructor.
						ret = new File(ret.toString() + "/" + sub);
						find = true;
						break;
					}
				}
				if(find  != true)
				{
					return null;
 				}
			}
		}
		// This covers an unlistable parent (files is null) and an empty name list: both leave ret
		// unchanged and give null.
		if(parent_folder.equals(ret) == true)
		{
			return null;
		}
		return ret;
	}
 	
    public static <T> T parseJson(File file, Class<T> toClass, boolean compressFile)
    {
		try {
			if(compressFile == true)
			{
			    // The native call receives the absolute path, and its returned string is parsed
			    // directly as JSON.
			    String json = processfile(file.getAbsolutePath());
			 
			    JsonObject jObj = new JsonParser().parse(json).getAsJsonObject();
			    return new Gson().fromJson(jObj, toClass);
			}
			else
			{
				StringBuilder text = new StringBuilder();
				String line;
				// The newline added after each line keeps the line breaks of the file in the text
				// handed to the parser.
				BufferedReader br = new BufferedReader(new FileReader(file, Charset.forName("UTF-8")));
				while ((line = br.readLine()) != null) {
				    text.append(line);
				    text.append('\n');
				}
				br.close();
				// The root must be a JSON object; Gson's getAsJsonObject throws for an array or
				// primitive, and that exception is not caught here.
				final JsonObject jObj = new JsonParser().parse(text.toString()).getAsJsonObject();
				return new Gson().fromJson(jObj, toClass);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}    
    }

    public static boolean writeJsonToFile(String json, String filename)
    {
		try {
	        File f = new File(filename);
	        if(f.createNewFile()==true)
	        {
	        	FileOutputStream output=new FileOutputStream(f);
	        	output.write(json.getBytes(Charset.forName("UTF-8")));
	        	output.close();
	            return true;
	        }
	        else
	        {
	        	// An existing file is deleted and created again. If either step fails, the method
	        	// falls through to the message and returns false.
	        	if(f.delete()==true && f.createNewFile()==true)
	        	{
		        	FileOutputStream output=new FileOutputStream(f);
		        	output.write(json.getBytes(Charset.forName("UTF-8")));
		        	output.close();
		            return true;
	            }
	        }
	        System.out.println("Failed to create " + filename);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return false;
    }
    
}
