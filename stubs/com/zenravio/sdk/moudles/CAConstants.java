// Stand-in for the zenravio SDK's CAConstants (vendor code, not in this repo): the game id the SDK
// would be configured with, here a placeholder.
package com.zenravio.sdk.moudles;

public class CAConstants {
	public static String URL_Realname_gameId = "0";
}
