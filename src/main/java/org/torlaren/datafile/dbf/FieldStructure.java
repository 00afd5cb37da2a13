/*
 * Public column definition: name, type letter, width and decimal count.
 */
package org.torlaren.datafile.dbf;

public class FieldStructure {
  public String fieldName; 
  public char fieldType; 
  public int fieldLength; 
  public int fieldDecimal; 

 

 public FieldStructure() {
 }
}
