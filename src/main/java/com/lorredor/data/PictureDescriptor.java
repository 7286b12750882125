/*
 * Builds a tree of picture paths in which each node holds a file path and a list of child nodes,
 * and a node with no children counts as a file. addChild skips a child that is a file whose path
 * already matches one of this node's children, so two leaves for the same path are kept once. A
 * child that has children of its own is always appended, even if it is a repeat.
 */
package com.lorredor.data;

import java.util.ArrayList;

public class PictureDescriptor {
	
	private String filePath;
	
	private ArrayList<PictureDescriptor> childPaths;
	
	public PictureDescriptor(String path){
		filePath = path;
		childPaths = new ArrayList<PictureDescriptor>();
	}
	
	public PictureDescriptor(){
		childPaths = new ArrayList<PictureDescriptor>();
	}
	
	public void setFilePath(String path){
		filePath = path;
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public void addChild(PictureDescriptor child){
		if(!contains(child))
			childPaths.add(child);
	}
	
	/**
	 * Hands back the internal list itself, so a caller that changes it changes this node.
	 */
	public ArrayList<PictureDescriptor> getChilds(){
		return childPaths;
	}
	
	public boolean isFile(){
		return childPaths.isEmpty() ? true : false;
	}
	
	public int getChildCount(){
		return childPaths.size();
	}
	
	private boolean contains(PictureDescriptor child){
		boolean has = false;
		
		if(child.isFile()){
			String path = child.getFilePath();
			for(int i = 0, end = childPaths.size(); i < end; i++){
				if(childPaths.get(i).getFilePath().equals(path)){
					has = true;
					break;
				}
			}
			return has;
		} else {
			return has;
		}
	}
}
