/*
 * Reads one table's column metadata over JDBC and prints the Java source for a class mapped to
 * that table, with a field per column, getters, setters that mark the object dirty, and load, save
 * and delete methods built on prepared SQL. A caller sets up an instance from getInstance through
 * the setters, then calls gen(). gen() opens a connection with getConnection, builds one Entity
 * per matching column, and closes the connection before it writes any text. Columns named in
 * primaryKeys, matched ignoring case, become constructor arguments and WHERE parameters and get no
 * setter. sqlType2JavaType picks each field's type and the JDBC accessor the generated code calls,
 * and main turns command-line flags into this setup.
 */
package com.fenteza.util;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

/**
 * <pre>
 * Lazy Load code generator for table or view in database
 * </pre>
 */
public class LazyLoadCodeGen
{
	/**
	 * Fully qualified JDBC driver class name, loaded by reflection and instantiated in
	 * getConnection.
	 */
	protected String driver;
	protected String url;
	protected String username;
	protected String password;
	protected String tableName;
	/**
	 * Each entry that passes valid() becomes one import line; null, blank or "null" entries are
	 * skipped.
	 */
	protected String[] importPackage;
	protected String packageName;
	/**
	 * When null, the table name is used as the class and constructor name; an empty string is not
	 * treated as missing.
	 */
	protected String className;
	/**
	 * Each entry goes through Modifier.toString and is written before "class"; when the array is
	 * null the class is written as public.
	 */
	protected int[]  modifier;
	/**
	 * Key column names, matched ignoring case against the metadata; a name with no matching column
	 * is dropped without error.
	 */
	protected String[] primaryKeys;
	protected boolean debug;

	

	/**
	 * <pre>
	 * prohibit this method form out of this class directly
	 * </pre>
	 */
	protected LazyLoadCodeGen(String driver,String url,String username,String password,String packageName,String[] importPackage,String tableName,String[] primaryKeys)
	{
		this.driver = driver;
		this.url = url;
		this.username = username;
		this.password = password;
		this.packageName = packageName;
		this.importPackage = importPackage;
		this.tableName=tableName;
		this.primaryKeys=primaryKeys;
		// Debug output stays off until setDebug(true).
		this.debug=false;
	}

	public static LazyLoadCodeGen getInstance(String driver,String url,String username,String password)
	{
		// Starts with an empty package, no imports, an empty table name and no keys, while
		// className and modifier stay null, so until the setters run the class falls back to the
		// table name and public.
		return new LazyLoadCodeGen(driver,url,username,password,"",new String[0],"",new String[0]);
	}

	public void setPackageName(String packageName)
	{
		this.packageName=packageName;
	}

	public void setImportPackages(String[] importPackage)
	{
		this.importPackage=importPackage;
	}

	public void setTableName(String tablename)
	{
		this.tableName=tablename;
	}

	public void setClassName(String s)
	{
		this.className=s;
	}
	
	public void setModifiers(int[] m)
	{
		this.modifier=m;
	}

	/**
	 * Returns the whole generated class as text. Exceptions from the driver or metadata calls
	 * reach the caller, and the connection is closed in the finally block whether or not the read
	 * succeeds.
	 */
	public StringBuffer gen() throws Exception
	{
		StringBuffer sb=new StringBuffer();
		Connection con=this.getConnection();

		// table column for this table
		ArrayList al=new ArrayList();
		try
		{
			DatabaseMetaData dbmd=con.getMetaData();
			// Null catalog and schema with the table name as a pattern can return columns of
			// same-named tables in other schemas or of names matching the pattern; the TABLE_NAME
			// check below keeps only exact matches, ignoring case and spaces around the configured
			// name.
			ResultSet rs=dbmd.getColumns(null,null,this.tableName,"%");
			while(rs.next())
			{
				String table=rs.getString("TABLE_NAME");
				String cn=rs.getString("COLUMN_NAME");
				short  dt=rs.getShort("DATA_TYPE");
				String tn=rs.getString("TYPE_NAME");
				int    cs=rs.getInt("COLUMN_SIZE");
				String cd=rs.getString("COLUMN_DEF");
				String marks=rs.getString("REMARKS");
				// Built before the name check, so rows from other tables are created and then
				// dropped.
				Entity en=new Entity(cn,tn,cd,marks,dt,cs);
				if(table.equalsIgnoreCase(this.tableName.trim()))
				{
					al.add(en);
					this.debug("Table["+this.tableName+"]:"+en);
				}
			}
		}
		finally
		{
			if(con!=null)
			{
				con.close();
			}
		}

		// append package
		if(this.valid(this.packageName))
		{
			// valid() rejects null, blank and "null", so with the default empty package no package
			// line is written.
			sb.append("package "+this.packageName+";\n\n");
		}
		// append import
		for(int i=0;this.importPackage!=null&&i<this.importPackage.length;i++)
		{
			if(this.valid(this.importPackage[i]))
			{
				sb.append("import "+this.importPackage[i]+";\n");
			}
		}

		// append java doc
		sb.append("\n");
		sb.append("/**\n");
		sb.append(" * <pre>\n");
		sb.append(" * Load Lazy For Table["+this.tableName+"]\n");
		sb.append(" * </pre>\n");
		sb.append(" */\n");
		if(this.modifier!=null)
		{
			// For example {Modifier.PUBLIC, Modifier.FINAL} writes "public final " before the
			// class keyword.
			for(int i=0;i<this.modifier.length;i++)
			{
				// append modifiers
				sb.append(Modifier.toString(this.modifier[i]) + " ");
			}
		}
		else
		{
			// append public
			sb.append("public ");
		}

		if(this.className!=null)
		{
			// append class name
			sb.append("class " + this.className + "\n");
		}
		else
		{
			// append class name
			sb.append("class " + this.tableName + "\n");
		}
		sb.append("{\n");
		sb.append("\t//// ---------------------------- attribute of this object ---------------------------- \n\n");
		// append attributes
		for(int i=0;i<al.size();i++)
		{	
			Entity en=(Entity)al.get(i);
			// Each field is named m_ plus the lowercased column name, so column USER_ID becomes
			// m_user_id, typed by sqlType2JavaType.
			Class cl=sqlType2JavaType(en.dataType);

			sb.append("\t/**\n");
			sb.append("\t * <pre>\n");
			// Column REMARKS become the field's doc text when present, otherwise a generic line
			// naming the column.
			if(this.valid(en.marks))
			{
				sb.append("\t * "+en.marks+"\n");
			}
			else
			{
				sb.append("\t * the <code>"+en.columnName.toLowerCase()+"</code> arrtibute for this class \n");
			}
			sb.append("\t * </pre>\n");
			sb.append("\t */\n");
			sb.append("\tprotected "+ClassUtils.getClassName(cl)+" m_"+en.columnName.toLowerCase()+";\n\n");
		}	
		sb.append("\t//// ---------------------------- attribute of this object ---------------------------- \n\n");
		// append control parameters
		sb.append("\t//// control parameters\n");
		sb.append("\t//// load flag\n");
		sb.append("\tprotected boolean loaded;\n");
		sb.append("\t// dirty flag\n");
		sb.append("\tprotected boolean dirty;\n");
		sb.append("\t// control status\n");
		sb.append("\tprotected static int READY = 0;\n");
		sb.append("\tprotected static int DELETE = 2;\n");
		sb.append("\tprotected int control_status;\n");

		// params holds the key Entities in primaryKeys order, not column order, and the break lets
		// each key name match at most one column. That order fixes the constructor arguments and
		// every WHERE placeholder order below.
		ArrayList params=new ArrayList();
		for(int i=0;this.primaryKeys!=null&&i<this.primaryKeys.length;i++)
		{
			for(int j=0;j<al.size();j++)
			{
				Entity en=(Entity)al.get(j);
				if(en.columnName.equalsIgnoreCase(this.primaryKeys[i]))
				{
					params.add(en);
					break;
				}
			}
		}	
		// The place of the last non-key column: the select and update lists put a comma after
		// each non-key column before it and a space after it.
		int lastNormal=-1;
		// Example: columns ID, NAME, AGE with key ID give lastNormal 2, so NAME is followed by a
		// comma and AGE by a space. If every column is a key, lastNormal stays -1 and the select
		// and set lists come out empty.
		for(int i=0;i<al.size();i++)
		{
			if(!params.contains(al.get(i)))
			{
				lastNormal=i;
			}
		}
	
		// append constructor
		sb.append("\t/**\n");
		sb.append("\t * <pre>\n");
		sb.append("\t * the construct function of this class \n");
		// One @param line per key column, in params order, with the column remark when there is
		// one.
		for(int i=0;i<params.size();i++)
		{
			Entity en=(Entity)params.get(i);
			sb.append("\t *@param "+en.columnName.toLowerCase()+",");
			if(this.valid(en.marks))
			{
				sb.append(" "+en.marks+"\n");
			}
			else
			{
				sb.append(" the <code>"+en.columnName.toLowerCase()+"</code> arrtibute for this class \n");
			}
		}
		sb.append("\t * </pre>\n");
		sb.append("\t */\n");
		// Joins "type name" pairs with commas and leaves the last pair without one, so keys ID and
		// CODE give "<type> id,<type> code"; with no keys the constructor takes no arguments.
		String temp="";
		for(int i=0;i<params.size()-1;i++)
		{
			Entity en=(Entity)params.get(i);
			temp+=ClassUtils.getClassName(sqlType2JavaType(en.dataType)) + " "+en.columnName.toLowerCase()+",";
		}
		if(params.size()>0)
		{
			Entity en=(Entity)params.get(params.size()-1);
			temp+=ClassUtils.getClassName(sqlType2JavaType(en.dataType)) + " "+en.columnName.toLowerCase();
		}
		// The constructor takes the class's name: className, or the table name when none is set.
		sb.append("\tpublic "+(this.className!=null?this.className:this.tableName)+"("+temp+")\n");
		sb.append("\t{\n");
		// The constructor only stores the keys; every other field keeps its default until load()
		// runs.
		for(int i=0;i<params.size();i++)
		{
				Entity en=(Entity)params.get(i);
				sb.append("\t\tthis.m_"+en.columnName.toLowerCase()+" = "+en.columnName.toLowerCase()+";\n");
		}
		// A new object starts clean, unloaded and READY, so its first load() goes to the database.
		sb.append("\t\tthis.dirty = false;\n");
		sb.append("\t\tthis.loaded = false;\n");
		sb.append("\t\tthis.control_status = READY;\n");
		sb.append("\t}\n\n");
	
		
		// append all of the get and set method
		sb.append("\t//// ---------------------------- get method for all attributes of this object ---------------------------- \n\n");
		// Getters are written for every column, key or not.
		for(int i=0;i<al.size();i++)
		{	
			Entity en=(Entity)al.get(i);
			sb.append("\t/**\n");
			sb.append("\t * <pre>\n");
			sb.append("\t * obtain the value of "+en.columnName.toLowerCase()+" for this class \n");
			if(this.valid(en.marks))
			{
				sb.append("\t *@return "+en.marks+" \n");
			}
			else
			{
				sb.append("\t *@return the value of "+en.columnName.toLowerCase()+" for this class \n");
			}
			sb.append("\t * </pre>\n");
			sb.append("\t */\n");

			// The accessor name is the first character uppercased plus the rest lowercased, so
			// USER_ID gives getUser_id.
			sb.append("\tpublic "+ClassUtils.getClassName(sqlType2JavaType(en.dataType))+" get"+new String(""+en.columnName.charAt(0)).toUpperCase()+en.columnName.substring(1).toLowerCase()+"()\n");
			sb.append("\t{\n");
			sb.append("\t\treturn this.m_"+en.columnName.toLowerCase()+";\n");
			sb.append("\t}\n\n");
		}	
		sb.append("\t//// ---------------------------- set method for all attributes of this object ---------------------------- \n\n");
		// append all of the get and set method
		for(int i=0;i<al.size();i++)
		{	
			Entity en=(Entity)al.get(i);
			// Keys get no setter; they are fixed by the constructor, so the WHERE clause always
			// matches the row the object was built for.
			if(params.contains(en))
			{
				continue;
			}
			sb.append("\t/**\n");
			sb.append("\t * <pre>\n");
			sb.append("\t * set the value of "+en.columnName.toLowerCase()+" for this class use the specified value\n");
			if(this.valid(en.marks))
			{
				sb.append("\t *@param "+en.columnName.toLowerCase()+", the specified value for "+en.marks+" \n");
			}
			else
			{
				sb.append("\t *@param "+en.columnName.toLowerCase()+",the specified value for "+en.columnName.toLowerCase()+" for this class \n");
			}
			sb.append("\t * </pre>\n");
			sb.append("\t */\n");
			sb.append("\tpublic void set"+new String(""+en.columnName.charAt(0)).toUpperCase()+en.columnName.substring(1).toLowerCase()+"("+ClassUtils.getClassName(sqlType2JavaType(en.dataType))+" _"+en.columnName.toLowerCase()+")\n");
			sb.append("\t{\n");
			// Each setter sets dirty before it assigns, which later blocks load() and lets save()
			// write the change.
			sb.append("\t\t this.dirty=true;\n");
			sb.append("\t\t this.m_"+en.columnName.toLowerCase()+"=_"+en.columnName.toLowerCase()+";\n");
			sb.append("\t}\n\n");
		}	

		// append method for this class
		sb.append("\t/**\n");
		sb.append("\t * judge this unit is or not loaded.\n");
		sb.append("\t */\n");
		// loaded turns true only after load() finds a row.
		sb.append("\tprotected boolean isLoaded()\n");
		sb.append("\t{\n");
		sb.append("\t\treturn loaded;\n");
		sb.append("\t}\n\n");
		

		sb.append("\t/**\n");
		sb.append("\t * judge this unit is or not dirty\n");
		sb.append("\t */\n");
		sb.append("\tprotected boolean isDirty()\n");
		sb.append("\t{\n");
		sb.append("\t\treturn dirty;\n");
		sb.append("\t}\n\n");


		sb.append("\t/**\n");
		sb.append("\t * load the object's attributes of this class from database\n");
		sb.append("\t * if the object's attributes has been loaded , it will just return \n");
		sb.append("\t * if the data is dirty, it will throw Exception \n");
		sb.append("\t */\n");
		sb.append("\tprotected void load() throws Exception\n");
		sb.append("\t{\n");
		// The generated load returns at once once loaded, and refuses to run while dirty, so
		// unsaved setter values are never overwritten by database values.
		sb.append("\t\tif(loaded) return;\n");
		sb.append("\t\tif(dirty) throw new Exception (\"can't load the data from database because the data has been modified and have not save.Please save it first\");\n");
		
		// Example with key ID and columns NAME, AGE on table T: the generated literal reads
		// "select name,age " then "from T where id=? ", split across two source lines with +.
		String load_sql="\t\tString load_sql = \"select ";
		for(int i=0;i<al.size();i++)
		{	
			Entity en=(Entity)al.get(i);
			if(params.contains(en))
			{
				continue;
			}
			load_sql+=en.columnName.toLowerCase();
			// Whether a comma or a space follows depends on the position among the non-key
			// columns.
			if(i<lastNormal)
			{
				load_sql+=",";
			}
			else
			{
				load_sql+=" ";
			}
		}
		load_sql+="\"\n\t\t\t+\"from "+this.tableName+" where ";
		// Key conditions are joined with " and " in params order, matching the parameter bindings
		// that follow.
		for(int i=0;i<params.size();i++)
		{
			Entity en=(Entity)params.get(i);
			load_sql+=en.columnName.toLowerCase()+"=?";
			if(i<params.size()-1)
			{
				load_sql+=" and ";	
			}
			else
			{
				load_sql+=" ";	
			}
		}
		load_sql += "\";\n";
		sb.append(load_sql);
		sb.append("\t\tConnection con = null;\n");
		sb.append("\t\ttry\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\tcon = getConnection();\n");
		sb.append("\t\t\tPreparedStatement pstmt = con.prepareStatement(load_sql);\n");
		// set params
		for(int i=0;i<params.size();i++)
		{
			Entity en=(Entity)params.get(i);
			Class clazz=LazyLoadCodeGen.sqlType2JavaType(en.dataType);
			if(clazz.isPrimitive())
			{
				String primitiveName=ClassUtils.getClassName(clazz);
				primitiveName=Character.toUpperCase(primitiveName.charAt(0))+primitiveName.substring(1);
				sb.append("\t\t\tpstmt.set"+primitiveName+"("+(i+1)+",m_"+en.columnName.toLowerCase()+");\n");
			}
			else if(clazz==String.class)
			{
				sb.append("\t\t\tpstmt.setString("+(i+1)+",com.fenteza.util.StringUtils.filterBeforeDB(m_"+en.columnName.toLowerCase()+"));\n");				
			}
			else
			{
				sb.append("\t\t\tpstmt.setObject("+(i+1)+",m_"+en.columnName.toLowerCase()+");\n");			
			}
		}
		sb.append("\t\t\tResultSet rs = pstmt.executeQuery();\n");
		sb.append("\t\t\tif(rs.next())\n");
		sb.append("\t\t\t{\n");
		// Result column index in the select list, which holds only non-key columns in table order,
		// so it starts at 1 and skips keys just as the list did.
		int count=1;
		for(int i=0;i<al.size();i++)
		{
			Entity en = (Entity)al.get(i);
			if(params.contains(en))
			{
				continue;
			}
			Class clazz=LazyLoadCodeGen.sqlType2JavaType(en.dataType);
			if(clazz.isPrimitive())
			{
				String primitiveName=ClassUtils.getClassName(clazz);
				primitiveName=Character.toUpperCase(primitiveName.charAt(0))+primitiveName.substring(1);
				sb.append("\t\t\t\tthis.m_"+en.columnName.toLowerCase()+" = rs.get"+primitiveName+"("+count+");\n");
			}
			else if(clazz==String.class)
			{
				// String values are passed through StringUtils.filterAfterDB, the counterpart of
				// the filterBeforeDB call used when binding.
				sb.append("\t\t\t\tthis.m_"+en.columnName.toLowerCase()+" = com.fenteza.util.StringUtils.filterAfterDB(rs.getString("+count+"));\n");
			}
			else
			{
				// Other types are cast from getObject to the class sqlType2JavaType chose.
				sb.append("\t\t\t\tthis.m_"+en.columnName.toLowerCase()+" = ("+ClassUtils.getClassName(clazz)+")rs.getObject("+count+");\n");			
			}
			count++;
		}
		// When no row matches, loaded stays false and the fields keep their values, so a later
		// load() queries again.
		sb.append("\t\t\t\tloaded = true;\n");
		sb.append("\t\t\t}\n");
		sb.append("\t\t\tpstmt.close();\n");
		sb.append("\t\t}\n");
		sb.append("\t\tcatch(Exception e)\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\te.printStackTrace();\n");
		// The error message is built in the generated source by concatenating the key fields with
		// a comma between them, so the message shows which row failed.
		sb.append("\t\t\tSystem.err.println(\"Load "+this.className+"[\"+");
		for(int i=0;i<params.size();i++)
		{
			Entity en=(Entity)params.get(i);
			sb.append("m_"+en.columnName.toLowerCase());
			if(i<params.size()-1)
			{
				sb.append("+\",\"+");
			}
		}
		sb.append("+\"] error:\"+e.toString());\n");
		// The load error reaches the caller, which would otherwise go on with an unloaded object.
		sb.append("\t\t\tthrow e;\n");
		sb.append("\t\t}\n");
		sb.append("\t\tfinally\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\tif(con!=null){try{con.close();}catch(Exception e){}}\n");
		sb.append("\t\t}\n");
		sb.append("\t}\n\n");


		sb.append("\t/**\n");
		sb.append("\t * save the object's attributes of this class from database\n");
		sb.append("\t * if the object's attributes hasn't been loaded , it will just return \n");
		sb.append("\t * if the data is not dirty, it will just return \n");
		sb.append("\t */\n");
		// The generated save returns the number of rows changed, 0 when it returns early.
		sb.append("\tprotected int save() throws Exception \n");
		sb.append("\t{\n");
		sb.append("\t\tint count = 0;\n");
		// Returns without touching the database when nothing changed, or when the object was never
		// loaded and is not marked for delete; an object marked by delete() is written even if it
		// was never loaded.
		sb.append("\t\tif( (!loaded && control_status==READY) || !dirty) return count;\n");
		// The generated code clears dirty before the statement runs. A failed update or delete
		// sets it again and passes the error to the caller, so the change is not lost.
		sb.append("\t\tdirty = false;\n\n");
		
		sb.append("\t\tConnection con = null;\n");
		sb.append("\t\ttry\n");
		sb.append("\t\t{\n");
		// Example with key ID and columns NAME, AGE on table T: "update T set name=?,age=? where
		// id=?".
		sb.append("\t\t\tString save_sql = \"update "+this.tableName+" set ");
		for(int i=0;i<al.size();i++)
		{
			Entity en = (Entity)al.get(i);
			if(params.contains(en))
			{
				continue;
			}
			sb.append(en.columnName.toLowerCase()+"=?");
			if(i<lastNormal)
			{
				sb.append(",");
			}
			else
			{
				sb.append(" ");
			}
		}
		sb.append("where ");
		for(int i=0;i<params.size();i++)
		{
			Entity en = (Entity)params.get(i);
			sb.append(en.columnName.toLowerCase()+"=?");
			if(i<params.size()-1)
			{
				sb.append(" and ");
			}
		}
		sb.append("\";\n");
		// The delete statement uses only the key conditions, joined with " and ".
		sb.append("\t\t\tString del_sql =\"delete from "+this.tableName+" where ");	
		for(int i=0;i<params.size();i++)
		{
			Entity en = (Entity)params.get(i);
			sb.append(en.columnName.toLowerCase()+"=?");
			if(i<params.size()-1)
			{
				sb.append(" and ");
			}		
		}
		sb.append("\";\n");

		sb.append("\t\t\tcon = getConnection();\n");
		sb.append("\t\t\tPreparedStatement pstmt = null;\n");
		sb.append("\t\t\tif(control_status == READY)\n");
		sb.append("\t\t\t{\n");
		sb.append("\t\t\t\tpstmt = con.prepareStatement(save_sql);\n");
		// set params
		count=1;
		for(int i=0;i<al.size();i++)
		{
			Entity en = (Entity)al.get(i);
			if(params.contains(en))
			{
				continue;
			}
			Class clazz=LazyLoadCodeGen.sqlType2JavaType(en.dataType);
			if(clazz.isPrimitive())
			{
				String primitiveName=ClassUtils.getClassName(clazz);
				primitiveName=Character.toUpperCase(primitiveName.charAt(0))+primitiveName.substring(1);
				sb.append("\t\t\t\tpstmt.set"+primitiveName+"("+count+",m_"+en.columnName.toLowerCase()+");\n");
			}
			else if(clazz==String.class)
			{
				sb.append("\t\t\t\tpstmt.setString("+count+",com.fenteza.util.StringUtils.filterBeforeDB(m_"+en.columnName.toLowerCase()+"));\n");				
			}
			else
			{
				sb.append("\t\t\t\tpstmt.setObject("+count+",m_"+en.columnName.toLowerCase()+");\n");			
			}
			count++;
		}	
		for(int i=0;i<params.size();i++)
		{
			Entity en=(Entity)params.get(i);
			Class clazz=LazyLoadCodeGen.sqlType2JavaType(en.dataType);
			if(clazz.isPrimitive())
			{
				String primitiveName=ClassUtils.getClassName(clazz);
				primitiveName=Character.toUpperCase(primitiveName.charAt(0))+primitiveName.substring(1);
				sb.append("\t\t\t\tpstmt.set"+primitiveName+"("+count+",m_"+en.columnName.toLowerCase()+");\n");
			}
			else if(clazz==String.class)
			{
				sb.append("\t\t\t\tpstmt.setString("+count+",com.fenteza.util.StringUtils.filterBeforeDB(m_"+en.columnName.toLowerCase()+"));\n");				
			}
			else
			{
				sb.append("\t\t\t\tpstmt.setObject("+count+",m_"+en.columnName.toLowerCase()+");\n");			
			}
			count++;
		}
		sb.append("\t\t\t\tcount += pstmt.executeUpdate();\n");
		sb.append("\t\t\t}\n");
		sb.append("\t\t\telse if(control_status ==DELETE)\n");
		sb.append("\t\t\t{\n");
		sb.append("\t\t\t\tpstmt = con.prepareStatement(del_sql);\n");
		// set params
		count=1;
		for(int i=0;i<params.size();i++)
		{
			Entity en = (Entity)params.get(i);
			Class clazz=LazyLoadCodeGen.sqlType2JavaType(en.dataType);
			if(clazz.isPrimitive())
			{
				String primitiveName=ClassUtils.getClassName(clazz);
				primitiveName=Character.toUpperCase(primitiveName.charAt(0))+primitiveName.substring(1);
				sb.append("\t\t\t\tpstmt.set"+primitiveName+"("+count+",m_"+en.columnName.toLowerCase()+");\n");
			}
			else if(clazz==String.class)
			{
				sb.append("\t\t\t\tpstmt.setString("+count+",com.fenteza.util.StringUtils.filterBeforeDB(m_"+en.columnName.toLowerCase()+"));\n");				
			}
			else
			{
				sb.append("\t\t\t\tpstmt.setObject("+count+",m_"+en.columnName.toLowerCase()+");\n");			
			}
			count++;
		}
		// Either branch adds the driver's affected-row count to the generated count that save
		// returns.
		sb.append("\t\t\t\tcount+=pstmt.executeUpdate();\n");
		sb.append("\t\t\t}\n");
		sb.append("\t\t\tif(pstmt!=null) pstmt.close();\n");
		sb.append("\t\t}\n");
		sb.append("\t\tcatch(Exception e)\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\te.printStackTrace();\n");
		// Same key-listing message as in load, so a failed write names the row it was for.
		sb.append("\t\t\tSystem.err.println(\"Save "+this.className+"[\"+");
		for(int i=0;i<params.size();i++)
	{
			Entity en=(Entity)params.get(i);
			sb.append("m_"+en.columnName.toLowerCase());
			if(i<params.size()-1)
			{
				sb.append("+\",\"+");
			}
		}
		sb.append("+\"] error:\"+e.toString());\n");
		sb.append("\t\t\tdirty = true;\n");
		sb.append("\t\t\tthrow e;\n");
		sb.append("\t\t}\n");
		sb.append("\t\tfinally\n");
		sb.append("\t\t{\n");
		sb.append("\t\t\tif(con!=null){try{con.close();}catch(Exception e){}}\n");
		sb.append("\t\t}\n");
		sb.append("\t\treturn count;\n");
		sb.append("\t}\n\n");

		sb.append("\t/**\n");
		sb.append("\t *  delete this object in memery\n");
		sb.append("\t *  before system crash or shutdown or after some time ,it will save to underlying database.\n");
		sb.append("\t * \n");
		sb.append("\t *  NOTE: this method can be called noly by it's parent or it manager that in the same package\n");
		sb.append("\t */\n");
		// The generated delete only marks the object; the row is removed by the next save(), which
		// takes the DELETE branch, and control_status is never set back to READY.
		sb.append("\tprotected void delete()\n");
		sb.append("\t{\n");
		sb.append("\t\tcontrol_status = DELETE;\n");
		sb.append("\t\tdirty  = true;\n");
		sb.append("\t}\n\n");

		sb.append("\t/**\n");
		sb.append("\t * <pre>\n");
		sb.append("\t * obtain one pooled connection from ConnectionPool \n");
		sb.append("\t * </pre>\n");
		sb.append("\t */\n");
		sb.append("\tpublic Connection getConnection()\n");
		sb.append("\t{\n");
		sb.append("\t\treturn null;\n");
		sb.append("\t}\n\n");

	
		sb.append("}\n");
		
		return sb;
	}

	/**
	 * Turns on the stderr trace of each accepted column written by debug().
	 */
	public void setDebug(boolean b)
	{
		this.debug=b;
	}

	/**
	 * Keys are read only by gen(), so they must be set before it runs.
	 */
	public void setPrimaryKeys(String[] keys)
	{
		this.primaryKeys=keys;
	}	
	/**
	 * Loads and instantiates the driver class, then connects with a Properties holding user and
	 * password only when each passes valid(). Any exception is printed and turned into a null
	 * return, and a driver that does not accept the URL also returns null from connect.
	 */
	protected Connection getConnection()
	{
		try
		{
			Class clazz=Class.forName(this.driver);
			Driver d=(Driver)clazz.newInstance();
			java.util.Properties info=new java.util.Properties();
			if(this.valid(this.username))
			{
				info.put("user",this.username);
			}
			if(this.valid(this.password))
			{
				info.put("password",this.password);
			}
			return d.connect(this.url,info);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Treats null, blank and the text "null" after trimming as missing, so " null " is invalid
	 * while "nulls" is valid.
	 */
	protected boolean valid(String s)
	{
		if(s==null)
		{
			return false;
		}
		if(s.trim().length()==0)
		{
			return false;
		}
		if(s.trim().equals("null"))
		{
			return false;
		}
		return true;
	}

	protected void debug(String s)
	{
		if(this.debug)
		{
			// Goes to stderr so the trace does not mix with the generated source that main prints
			// to stdout.
			System.err.println("[Lazy Load Code Gen DEBUG:] "+s);
		}
	}

	/**
	 *<pre>
	 * @see java.sql.Types 
	 *</pre>
	 */
	public static Class sqlType2JavaType(short type) throws ClassNotFoundException
	{
		// Maps a java.sql.Types code to the Java type used for fields and JDBC accessors. NUMERIC
		// and DECIMAL map to int, BIT to boolean, BINARY and both VARBINARY kinds to byte[], and
		// any unlisted code to Object.
		switch(type)
		{
		case Types.NUMERIC:
		case Types.DECIMAL:
			return int.class;
		// JDBC defines FLOAT as double precision, so it maps to double; REAL is the
		// single-precision type and maps to float.
		case Types.FLOAT:
			return double.class;
		case Types.REAL:
			return float.class;
		case Types.INTEGER:
			return int.class;
		case Types.BIGINT:
			return long.class;
		case Types.SMALLINT:
			return short.class;
		case Types.DOUBLE:
			return double.class;
		case Types.VARCHAR:
		case Types.CHAR:
		case Types.LONGVARCHAR:
			return String.class;
		case Types.BIT:
			return boolean.class;
		case Types.TINYINT:
			return byte.class;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return byte[].class;
		// Date and time types map to the java.sql classes, which the generated load casts from
		// getObject.
		case Types.DATE:
			return java.sql.Date.class;
		case Types.TIME:
			return java.sql.Time.class;
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class;
		case Types.CLOB:
			return java.sql.Clob.class;
		case Types.BLOB:
			return java.sql.Blob.class;
		case Types.ARRAY:
			return java.sql.Array.class;
		case Types.DISTINCT:
			return Object.class;
		case Types.STRUCT:
			return java.sql.Struct.class;
		case Types.REF:
			return java.sql.Ref.class;
		case Types.JAVA_OBJECT:
			return Object.class;
		default:
			return Object.class;
		}
	}

	/**
	 * Each flag reads the next argument as its value and unknown arguments are ignored; -import
	 * and -primary take lists separated by semicolons.
	 */
	public static void main(String[] args) throws Exception
	{
		String driverUrl="jdbc:oracle:thin:@127.0.0.1:1521:SMS";
		String user="sms";
		String password="PASSWORD";
		String packName="com.fenteza.jamike.concrete";
		String importPacks="java.io.*;java.sql.Connection;java.sql.Statement;java.sql.PreparedStatement;java.sql.ResultSet;java.sql.SQLException;java.util.*";
		String tableName="";
		String className="";
		String primary="";
		boolean help=false;
		for(int i=0;i<args.length;i++)
		{
			if(args[i].equals("-url"))
			{
				driverUrl=args[++i];
			}
			else if(args[i].equals("-user"))
			{
				user=args[++i];
			}
			else if(args[i].equals("-passwd"))
			{
				password=args[++i];
			}
			else if(args[i].equals("-package"))
			{
				packName=args[++i];
			}
			else if(args[i].equals("-import"))
			{
				importPacks=args[++i];
			}
			else if(args[i].equals("-table"))
			{
				tableName=args[++i];
			}
			else if(args[i].equals("-class"))
			{
				className=args[++i];
			}
			else if(args[i].equals("-primary"))
			{
				primary=args[++i];
			}
			else if(args[i].equals("-help"))
			{
				help=true;
			}
		}
		
		// Without -class, the name comes from the table: first character uppercased, rest
		// lowercased, so ORDER_ITEM gives Order_item.
		if(className.length()==0&&tableName.length()>0)
		{
			className=Character.toUpperCase(tableName.charAt(0))+tableName.toLowerCase().substring(1);			
		}

		// Prints usage and exits with status 0 when help is asked for or when the table or key
		// list is missing, since gen() needs both.
		if(help||tableName.length()==0||primary.length()==0)
		{
			System.err.println("Usage: "
							+"java"
							+" -cp "
							+"d:\\lib\\classes12.jar;d:\\lib\\oro.jar;"
							+"."
							+" "
							+"com.fenteza.util.LazyLoadCodeGen"
							+" <-table tableName>"
							+" [-class className]"
							+" <-primary primaryName>"
							+" [-url driverUrl]"
							+" [-user user]"
							+" [-passwd password]"
							+" [-package package]"
							+" [-import importPackages]"
							);
			System.exit(0);
		}

		// The driver class is fixed to the Oracle thin driver here; only the URL and login come
		// from the flags.
		LazyLoadCodeGen llcg=LazyLoadCodeGen.getInstance("oracle.jdbc.driver.OracleDriver",driverUrl,user,password);
		llcg.setPackageName(packName);
		llcg.setImportPackages(StringUtils.toStringArray(importPacks,";"));
		// Generated classes are always written public final from the command line.
		llcg.setModifiers(new int[]{Modifier.PUBLIC,Modifier.FINAL});
		llcg.setTableName(tableName);
		llcg.setClassName(className);		
		llcg.setPrimaryKeys(StringUtils.toStringArray(primary,";"));
		StringBuffer sb=llcg.gen();
		System.out.println(sb.toString());
	}

	/**
	 * One column row from the metadata. It does not override equals, so params.contains in gen()
	 * matches by identity, which works because params holds the same objects taken from the column
	 * list.
	 */
	protected class Entity
	{
		String columnName;
		String typeName;
		String columnDef;
		String marks;
		short dataType;
		int columnSize;

		public Entity(String cn,String tn,String cd,String marks,short dt,int cs)
		{
			this.columnName=cn;
			this.typeName=tn;
			this.columnDef=cd;
			this.marks=marks;
			this.dataType=dt;
			this.columnSize=cs;
		}

		/**
		 * Used by debug output; leaves out the remark and the SQL type code.
		 */
		public String toString()
		{
			return "["+this.columnName+"] ["+this.typeName+"] ["+this.columnDef+"] ["+this.columnSize+"]";
		}
	}
}
