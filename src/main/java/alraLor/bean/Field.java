/*
 * Holds one record attribute: its name, type, label key, current value as text, and an optional
 * option table whose row 0 holds keys and row 1 the matching display values.
 */
package alraLor.bean;

public class Field{
	public String name="",type="",label="",value="";
	public String[][] options;
	public boolean updated=false;
	public Field(String fieldName, String fieldType,String[][] options,String label,String defaultValue) {
		name=fieldName;
		type=fieldType;
		this.options=options;
		this.value=defaultValue;
		this.label=label;
	}
	/**
	 * The key match ignores case; an unmatched key is stored unchanged as the value.
	 */
	public void loadValue(String key){
		for(int i=0;i<options[0].length;i++){
			if(options[0][i].equalsIgnoreCase(key)){
				value=options[1][i];
				return;
			}
		}
		value=key;
	}
	public String getKey(){
		for(int i=0;i<options[1].length;i++){
			if(options[1][i].equalsIgnoreCase(value))
				return options[0][i];
		}
		return value;
	}
	
}
