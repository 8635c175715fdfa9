/*
 * Lets an entity read and write its own blob columns, given the column name and the JDBC Blob.
 */
package com.fenteza.query;

import java.sql.Blob;

public interface BlobHandler
{
	//说明：Blob的读写由实现类决定。
	public void loadBlob(String strColName, Blob oBlob) throws Exception;
	
	public boolean isBlobDirty();	
	
	//保存时将待写入的Blob以参数形式交给实现类写入。
	public void saveBlob(String strColName, Blob oBlob) throws Exception;	
}
