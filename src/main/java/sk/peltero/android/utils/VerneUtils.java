package sk.peltero.android.utils;

import sk.peltero.android.nodetree.NodeData;

/**
 * Helper utilities
 * */
public class VerneUtils
{
   /**
    * Removes all tours with the display setting set to zero or empty from the toc
    *
    * @param tocNode table of content
    */
   public static void removeTours(NodeData tocNode)
   {
      // Nodes are removed in place. i is stepped back after each removal so the node shifted into
      // slot i is not skipped.
      for (int i = 0; i < tocNode.innerNodes.size(); i++)
      {
         NodeData tourOperatorNode = tocNode.innerNodes.get(i);
         // Every node must have a "display" parameter with a non-null value, otherwise this throws
         // NullPointerException.
         if (tourOperatorNode.parameters.get("display").parameterValue.equals("0")
               || tourOperatorNode.parameters.get("display").parameterValue.equals(""))
         {
            tocNode.innerNodes.remove(i);
            i--;
         }
      }
   }
}
