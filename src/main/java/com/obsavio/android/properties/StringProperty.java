/*
 * Holds plain text: parseValue keeps the raw string after calling validateString, a hook that
 * returns its input unchanged. getType reports String, which is what PropertySet.setStringValue
 * requires.
 */
package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;

public class StringProperty extends Property<String>
{

   public StringProperty(String name, Access access, String defaultValue)
   {
      super(name, access, defaultValue);
   }

   public StringProperty(String name, Access access)
   {
      super(name, access);
   }

   @Override
   public PropertyType getType()
   {
      return PropertyType.String;
   }

   @Override
   protected String parseValue(String textualValue)
   {
      // The validated result is not used; the raw text is kept.
      validateString(textualValue);
      return textualValue;
   }

   /**
    * Because parseValue ignores the return value, an override can change parsing only by throwing.
    */
   protected String validateString(String textualValue)
   {
      return textualValue;
   }

}
