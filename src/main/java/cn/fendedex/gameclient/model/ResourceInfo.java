package cn.fendedex.gameclient.model;

/**
 * What the pkgs table knows of one installed game: its package, category, game id and game type;
 * all fields are public and mutable.
 */
public class ResourceInfo {
	public String pkgName;
	public String category;
	public int gameId;
	public int gameType;
	
	public ResourceInfo(String pkgName, String category, int gameId, int gameType) {
		this.pkgName = pkgName;
		this.category = category;
		this.gameId = gameId;
		this.gameType = gameType;
	}
}
