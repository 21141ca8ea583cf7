/*
 * Opens an interactive console only when the tvheadend folder held by TvheadendInfos exists as a
 * directory, passing each line read from standard input to CmdParser. Otherwise it prints a
 * message and ends. A failed read is printed and the prompt shows again.
 */
package com.sky.tvheadend_manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main 
{
	public static void main(String[] args)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		File parent_folder = infos.parent_folder;
		
		if (parent_folder.exists() && parent_folder.isDirectory())
		{
			// The quit command ends the loop, through System.exit, and so does the end of input.
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while(true)
			{
				System.out.print("cmd ?:");
				
		        String cmds;
				try 
				{
					cmds = br.readLine();
					if (cmds == null)
					{
						return;
					}
					CmdParser.parseCmds(cmds);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
				
			}
		}

		System.out.print("tvheaden directory not found");
	}
}
