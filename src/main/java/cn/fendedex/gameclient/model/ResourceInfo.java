package cn.fendedex.gameclient.model;

/**
 * Plain holder for one resource's name, category, size and flags; all fields are public and mutable.
 */
public class ResourceInfo {
	public String name;
	public String category;
	public int size;
	public int flags;
	
	public ResourceInfo(String name, String category, int size, int flags) {
		this.name = name;
		this.category = category;
		this.size = size;
		this.flags = flags;
	}
}
