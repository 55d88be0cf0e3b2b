/*
 * Maps property names to Property objects that all belong to one container. addProperty registers
 * a property and, when the container has a matching attribute, loads its initial value from there.
 * setProperty parses text through the property and writes the property's string form back to the
 * attribute manager, which keeps that attribute in step with the property. The typed getters and
 * setters switch on getType, cast to the concrete subclass, and throw IllegalArgumentException for
 * an unknown key or a mismatched type. Several of them use the value field directly and so bypass
 * the access checks.
 */
package com.obsavio.android.properties;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;

public class PropertySet extends HashMap<String, Property<?>>
{
   private final Container container;

   public enum PropertyType
   {
      Boolean("boolean"),
      String("string"),
      Integer("integer"),
      Double("double"),
      Dimension("dimension"),
      Unimplemented("unimplemented"),
      Container("container"),
      Action("action"),
      Color("color"),
      Float("float"),
      ListValidated("listvalidated"),
      Object("object");

      /**
       * The label is ignored, and no field holds it.
       */
      PropertyType(String label)
      {
      }
   }

   public PropertySet(Container container)
   {
      this.container = container;
   }

   public void addProperty(Property<?> property)
   {
      // The put comes before the null-manager check, so the property stays registered even when
      // loading is skipped; adding a second property with the same name replaces the first.
      this.put(property.getName(), property);

      if (container.getAttributeManager() == null)
      {
         Logger2.warn("PropertySet", "Null attribute manager in container `%s` - this is a programmer issue.", container);
         return;
      }

      // The attribute can be found in either place, but loadFromContainer reads only from the
      // attribute manager.
      if (container.getAttributeManager().hasAttribute(property.getName()) || container.hasAttribute(property.getName()))
         property.loadFromContainer(container);
   }

   public void setProperty(String name, String value)
   {
      if (containsKey(name))
      {
         Property<?> property = this.get(name);
         property.setFromString(value);
         // The write-back uses the property's toString, so a write-only property stores an empty
         // string, and a value that accepts rejected writes back the old value.
         container.getAttributeManager().setAttribute(name, property.toString());
      }
      else
         Logger2.warn("PropertySet", String.format("Tried to set a non-existant property `%s` to `%s`.", name, value));
   }

   @SuppressWarnings("unchecked")
   public void setStringValue(String key, String value)
   {

      // Because of erasure this cast cannot fail here; the real type check is the getType switch
      // below.
      Property<String> property = (Property<String>) this.get(key);

      if (property == null)
         throw new IllegalArgumentException(String.format("Tried to set the value of a non-existant string property `%s` for container %s.", key, container));

      switch (property.getType())
      {
         // This assigns the field directly, so it skips both the writable check and accepts.
         case String:
            ((StringProperty) property).value = value;
            break;
         default:
            throw new IllegalArgumentException(String.format("Tried to set the string value of a `%s` type parameter (name `%s`).", property.getType(), property.getName()));
      }
   }

   public String getString(String key)
   {
      String value = null;

      // Unlike the typed getters, an unknown key is logged and gives null instead of throwing.
      if (!containsKey(key))
      {
         Logger2.warn("PropertySet", String.format("Tried to retrieve the value of a non-existant property `%s` for container: %s.", key, container));
         return null;
      }

      Property<Object> property = (Property<Object>) this.get(key);

      // The field is read directly, so this also works for write-only properties; a null value
      // gives null.
      value = (property.value != null) ? property.value.toString() : value;

      return value;
   }

   public String readString(String key)
   {
      if (!containsKey(key))
      {
         Logger2.warn("PropertySet", String.format("Tried to retrieve the value of a non-existant property `%s` for container %s.", key, container));
         return null;
      }

      Property<?> property = this.get(key);

      try
      {
         // The text comes from toString, so the base class's access rule applies: an unreadable
         // property gives an empty string.
         return property.toString();
      }
      catch (UnsupportedOperationException e)
      {
         Logger2.warn("PropertySet", "Tried to read a write-only property: %s", key);
         return null;
      }

   }

   public int getInt(String key)
   {
      Property<?> property = this.get(key);

      if (property == null)
      {
         throw new IllegalArgumentException(String.format("Tried to retrieve integer value of a non-existant property: `%s`.", key));
      }

      // Only the Color and Integer types convert, and every other type falls through to the
      // exception below; a null value throws NullPointerException when unboxed.
      switch (property.getType())
      {
         case Color:
            return ((ColorProperty) property).value.intValue();
         case Integer:
            return ((Number) ((IntegerProperty) property).value).intValue();
      }

      throw new IllegalArgumentException(String.format("Requested int value from `%s` type parameter (name `%s`).", property.getType(), property.getName()));
   }

   public void setValue(String stringKey, Object value)
   {
      // The value is sent as text through setProperty, so the property parses it and the attribute
      // manager is updated; an unknown name is only logged, and a null value throws on toString.
      setProperty(stringKey, value.toString());
   }

   public boolean getBoolean(String key)
   {

      Property<?> property = this.get(key);

      if (property == null)
         throw new IllegalArgumentException(String.format("Tried to retrieve boolean value of a non-existant property: `%s`.", key));

      switch (property.getType())
      {
         case Boolean:
            return ((BooleanProperty) property).value.booleanValue();
      }

      throw new IllegalArgumentException(String.format("Requested boolean value from `%s` type parameter (name `%s`).", property.getType(), property.getName()));
   }

   public Object getObject(String key)
   {

      Property<?> property = this.get(key);

      if (property == null)
         throw new IllegalArgumentException(String.format("Tried to retrieve the object value of a non-existant property (`%s`).", key));

      // No readability check is made, so the value of a write-only property is returned as well.
      return property.value;
   }

   public void setBoolean(String key, boolean value)
   {
      Property<?> property = this.get(key);

      if (property == null)
         throw new IllegalArgumentException(String.format("Tried to set boolean value of a non-existant property: `%s`.", key));

      switch (property.getType())
      {
         case Boolean:
            // A writable property goes through setValue so accepts can reject the value; a
            // read-only one gets the field assigned directly. In both cases the attribute manager
            // is left unchanged.
            if (property.getAccess().isWritable())
               ((BooleanProperty) property).setValue(Boolean.valueOf(value));
            else
               ((BooleanProperty) property).value = Boolean.valueOf(value);
            return;
      }

      throw new IllegalArgumentException(String.format("Tried to set boolean value for `%s` type parameter (name `%s`.", property.getType(), property.getName()));
   }
}
