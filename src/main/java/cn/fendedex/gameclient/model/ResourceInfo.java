package cn.fendedex.gameclient.model;

/**
 * Plain holder for one resource's name, path, size and flags; all fields are public and mutable.
 */
public class ResourceInfo {
	public String name;
	public String category;
	public int size;
	public int flags;
	
	public ResourceInfo(String name, String path, int size, int flags) {
		this.name = name;
		this.category = path;
		this.size = size;
		this.flags = flags;
	}
}
