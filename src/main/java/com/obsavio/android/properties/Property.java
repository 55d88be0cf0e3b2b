/*
 * Holds one named value of type T whose access mode decides whether it can be read or written.
 * Subclasses turn text into T with parseValue and may veto values through the package-private
 * accepts. setFromString, setValue and loadFromContainer each store a value only after accepts
 * approves it. The value starts as the constructor's default. loadFromContainer fills the value
 * from the container's attribute manager and does not check access.
 */
package com.obsavio.android.properties;

import com.obsavio.android.container.Container;
import com.obsavio.android.properties.PropertySet.PropertyType;

public abstract class Property<T>
{
   public enum Access
   {
      ReadWrite(true, true, "read-write"),
      ReadOnly(true, false, "read-only"),
      WriteOnly(false, true, "write-only"),
      None(false, false, "unimplmented");

      private final boolean readable;
      private final boolean writable;

      /**
       * The label argument is not stored, so the constants differ only by their two flags.
       */
      Access(boolean readable, boolean writable, String label)
      {
         this.readable = readable;
         this.writable = writable;
      }

      public boolean isReadable()
      {
         return readable;
      }

      public boolean isWritable()
      {
         return writable;
      }
   }

   protected T value;
   final T defaultValue;

   private final String name;

   private final Access access;

   public Property(String name, Access access)
   {
      // A property built this way starts with a null value and a null default.
      this(name, access, null);
   }

   public String getName()
   {
      return name;
   }

   protected abstract T parseValue(String rawValue);

   public PropertyType getType()
   {
      return PropertyType.Object;
   }

   protected Property(String name, Access access, T defaultValue)
   {
      this.name = name;
      this.access = access;
      this.value = defaultValue;
      this.defaultValue = defaultValue;
   }

   public T getValue()
   {

      if (!access.isReadable())
         throw new UnsupportedOperationException(String.format("This property is not readable (`%s`).", getName()));

      return value;
   }

   public void setFromString(String anInitialValue)
   {
      if (!access.isWritable())
         throw new UnsupportedOperationException("Can't set the value of this property.");

      setValue(parseValue(anInitialValue));
   }

   public void setValue(T anInitialValue)
   {
      if (!access.isWritable())
         throw new UnsupportedOperationException(String.format("Can't set the value of this property (`%s`).", getName()));

      // A value that accepts rejects is dropped without notice, and the previous value stays.
      if (this.accepts(anInitialValue))
         this.value = anInitialValue;

   }

   @Override
   public String toString()
   {
      // An unreadable property renders as an empty string instead of throwing, while a readable
      // property holding null renders as null.
      if (!access.isReadable())
         return "";

      T value = getValue();
      return value == null ? null : value.toString();
   }

   /**
    * The base rule accepts every value, null included.
    */
   boolean accepts(T newValue)
   {
      return true;
   }

   public void loadFromContainer(Container container)
   {
      // The raw attribute string is looked up under the property's name. The writable check is
      // skipped here, so read-only properties still get their initial value from the container.
      T initialValue = parseValue(container.getAttributeManager().getString(getName(), container));

      if (accepts(initialValue))
         this.value = initialValue;
   }

   public Access getAccess()
   {
      return access;
   }

   T getDefaultValue()
   {
      return defaultValue;
   }
}
