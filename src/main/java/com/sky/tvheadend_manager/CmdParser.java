/*
 * Parses one line of console input split on spaces. The first word picks add, check, del, list or
 * quit, and the following words are passed by position to ChannelsManager or to TvheadendInfos
 * display methods. When a command lacks words, it prints a message instead of making the call.
 */
package com.sky.tvheadend_manager;

public class CmdParser 
{

	public static void parseCmds(String cmds) 
	{
		if (cmds == null)
		{
			System.out.println("NULL parameter");
			return;
		}
		
		cmds = cmds.trim();
		
		// Splitting on a single space means two spaces in a row make an empty word: "add  tag x"
		// gives ["add","","tag","x"], and "" then falls to the unknown-parameter branch.
		String[] cmds_arr = cmds.split(" ");
		
		// split always returns at least one element; an empty line gives [""] and reaches the
		// unknown-command branch.
		if (cmds_arr.length > 0)
		{
			switch(cmds_arr[0])
			{
				case "add" :
				{
					if (cmds_arr.length > 1)
					{
						create(cmds_arr);
					}
					else
					{
						System.out.println("missing create parameter");
					}
					
				}break;
				
				case "check" :
				{
					check(cmds_arr);
				}break;
				
				case "del" :
				{
					if (cmds_arr.length > 1)
					{
						delete(cmds_arr);
					}
					else
					{
						System.out.println("missing create parameter");
					}
				}break;
				
				case "list" :
				{
					if (cmds_arr.length > 1)
					{
						getListcmd(cmds_arr);
					}
					else
					{
						System.out.println("missing parameter");
					}
				}break;
				
				// System.exit ends the JVM, so falling through into default never runs.
				case "quit" :
				{
					System.exit(0);
				}
				default :
				{
					System.out.println("unknow command");
				}
			}
		}
		
	}

	private static void create(String[] param)
	{
		switch (param[1].trim())
		{
			case "tag" :
			{
				if (param.length > 2)
				{
					ChannelsManager.createTag(param[2]);
				}
				else
				{
					System.out.println("missing tag name");
				}
				
			}break;
			
			case "channel" :
			{
				// Usage is add channel <name> <tag> [mode]; with no mode, null makes
				// ChannelsManager look the service up by channel name.
				if (param.length > 4)
				{
					ChannelsManager.addChannel(param[2], param[3],param[4]);
				}
				else if (param.length > 3)
				{
					ChannelsManager.addChannel(param[2], param[3],null);
				}
				else
				{
					System.out.println("missing channel parameter");
				}
				
			}break;
			
			default :
			{
				System.out.println("unknow parameter create");
			}
			
		}
		
	}
	
	private static void check(String[] param) 
	{
		
		if (param.length < 2)
		{
			System.out.println(ChannelsManager.checkConfig(null,false));
		}
		else
		{
			switch (param[1].trim())
			{
				case "fix" :
				{
					System.out.println(ChannelsManager.checkConfig(null,true));
				}break; 
			
				case "channel" :
				{
					// "check channel" and "check channel fix" run the check, with any other third
					// word running it unfixed; with more words the check runs unfixed.
					switch(param.length)
					{
						case 2:
						{
							System.out.println(ChannelsManager.checkConfig(param[1],false));
						}return;
						
						case 3:
						{
							if (param[2].trim().equals("fix"))
							{
								System.out.println(ChannelsManager.checkConfig(param[1],true));
							}
							else
							{
								System.out.println(ChannelsManager.checkConfig(param[1],false));
							}
						}return;
					}
					
					System.out.println(ChannelsManager.checkConfig(null,false));
				}break;
			
				default :
				{
					System.out.println("unknow parameter create");
				}

			}
		}
	}

	private static void delete(String[] param)
	{
		switch (param[1].trim())
		{
			case "tag" :
			{
				if (param.length > 2)
				{
					// The word "tag" or "serv" is passed as the mode, matching the values of
					// DEL_MODE_TAG and DEL_MODE_SERVICE.
					ChannelsManager.delete(param[1], param[2],null);
				}
				else
				{
					System.out.println("missing tag name");
				}
				
			}break;
			
			case "serv" :
			{
				if (param.length > 3)
				{
					ChannelsManager.delete(param[1], param[2], param[3]);
				}
				else
				{
					System.out.println("missing tag name");
				}
			}break;
			
			default :
			{
				System.out.println("unknow parameter delete");
			}
			
		}
	}
	
		
	private static void getListcmd(String[] param)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		switch (param[1].trim())
		{
			case "muxes" :
			{
				
				if (param.length < 3)
				{
					System.out.println("missing network selection");
				}
				else
				{
					infos.displayMuxesList(param[2]);
					infos.displayNetworksList();
				}
			}break;
			
			case "networks" :
			{
				infos.displayNetworksList();
			}break;
			
			case "tags" :
			{
				infos.displayTagList();
			}break;
			
			case "ch_config" :
			{
				// Zero or one filter word after ch_config shows the unfiltered or single-filtered
				// list, two words pass both filters, and five or more words show the full list.
				switch (param.length)
				{
					case 3 : infos.displayChConfigList(param[2],null); break;
					case 4 : infos.displayChConfigList(param[2],param[3]); break;
					
					default : infos.displayChConfigList(null, null); break;
				}
			}break;
			
			case "ch_tag" :
			{
				if (param.length < 3)
				{
					System.out.println("missing network selection");
				}
				else
				{
					infos.displayChTagList(param[2]);
				}
			}break;

			
			default :
			{
				System.out.println("unknow parameter list");
			}
		}

	}

}
