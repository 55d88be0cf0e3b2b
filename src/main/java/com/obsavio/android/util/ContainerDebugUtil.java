/*
 * Logs two trees for a container at error level: its Container children, read through
 * getChildrenArray, and its Android View children, read through getChildCount and getChildAt. Both
 * walks recurse and indent one space per level. A null container is logged and the method returns.
 */
package com.obsavio.android.util;

import android.view.View;
import android.view.ViewGroup;

import com.obsavio.android.container.Container;

public class ContainerDebugUtil
{
   public static void dump(Container fromContainer)
   {
      if (fromContainer == null)
      {
         Logger2.error("DebugUtil", "Logged null container.");
         return;
      }

      Logger2.error("DebugUtil", "===============================");
      Logger2.error("DebugUtil", "Container heirarchy for %s:", fromContainer.getPath());
      for (Container aChild : fromContainer.getChildrenArray())
      {
         Logger2.error("DebugUtil", aChild.toString());
         // Top-level children print with no indent, and their own children start at level 0 too.
         // For example, child A and A's child B both print with no indent, and B's child prints
         // with one space.
         dumpChildren(aChild, 0);
      }

      Logger2.error("DebugUtil", "-------------------------------");
      Logger2.error("DebugUtil", "View heirarchy:");

      for (int i = 0; i < fromContainer.getChildCount(); i++)
      {
         View aChild = fromContainer.getChildAt(i);
         Logger2.error("DebugUtil", aChild.toString());
         dumpViews(aChild, 0);
      }

      Logger2.error("DebugUtil", "===============================");
   }

   private static void dumpChildren(Container fromContainer, int aLevel)
   {

      for (Container aChild : fromContainer.getChildrenArray())
      {
         // Null entries in the child array are skipped at this depth.
         if (aChild == null)
            continue;
         Logger2.error("DebugUtil", indent(aLevel) + aChild.toString());
         dumpChildren(aChild, aLevel + 1);
      }
   }

   private static void dumpViews(View aView, int aLevel)
   {
      // Views that are not groups have no children, which ends the recursion.
      if (!(aView instanceof ViewGroup))
         return;

      ViewGroup aGroup = (ViewGroup) aView;

      for (int i = 0; i < aGroup.getChildCount(); i++)
      {
         View aChild = aGroup.getChildAt(i);
         Logger2.error("DebugUtil", indent(aLevel) + aChild.toString());
         dumpViews(aChild, aLevel + 1);
      }
   }

   private static String indent(int level)
   {
      String result = "";

      for (int i = 0; i < level; i++)
         result += " ";

      return result;
   }
}
