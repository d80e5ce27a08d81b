package com.zenvenix.util;

import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
* An IndexDescriptor is a description of the essential properties of an index -- specifically, the
* element class, the symbolic path string which represents the field contents on which the index is built, and
* the properties of the index, <i>i.e.</i>, whether the index is ordered and whether or not 
* the index allows duplicate entries.
*/
public class IndexDescriptor implements Serializable
{
     /**
      * Fixed so that streams stay compatible; the stream layout itself comes from writeObject.
      */
     static final long serialVersionUID = 5029835408714163055L;
       
     private String pathstring;
     private Class elementclass;
     private boolean isOrdered;
     private boolean allowsDuplicates;

     public String toString ()
     {
       // Example: "<index on Foo.name, ordered, no duplicates>".
       return "<index on " + elementclass.getName() + "." + pathstring + ", "
             + ( isOrdered ? "ordered, " : "unordered, " )
             + ( allowsDuplicates ? "duplicates" : "no duplicates" ) + ">";
     }

     public String pathString ()
     {
       return pathstring;
     }

     public Class elementClass ()
     {
       return elementclass;
     }

     public boolean ordered ()
     {
       return isOrdered;
     }

     public boolean duplicates ()
     {
       return allowsDuplicates;
     }

     public IndexDescriptor(Class elementClass, String pathString, boolean ordered, boolean duplicates )
     {
       elementclass = elementClass;
       pathstring = pathString;
       isOrdered = ordered;
       allowsDuplicates = duplicates;
     }

     public IndexDescriptor(Path path, boolean ordered, boolean duplicates )
     {
       elementclass = path.getElementType();
       pathstring = path.getPathString();
       isOrdered = ordered;
       allowsDuplicates = duplicates;
     }

     public int hashCode()
     {
       // Agrees with equals. The flag constants change the sum: ordered with duplicates adds 20,
       // unordered without duplicates adds 28.
       return  elementclass.hashCode() + pathstring.hashCode() + ( isOrdered ? 7 : 11 ) + ( allowsDuplicates ? 13 : 17 );
     }

     public boolean equals( Object obj )
     {
       if( !(obj instanceof IndexDescriptor) )
         return false;
       IndexDescriptor that = (IndexDescriptor)obj;
       return elementclass.equals( that.elementclass ) 
             && pathstring.equals( that.pathstring ) 
             && allowsDuplicates == that.allowsDuplicates
             && isOrdered == that.isOrdered;
     }

     // returns true iff this element class is the same as or a superclass of other's,
     // this pathstring equals other's, and other is ordered whenever this is ordered
     public boolean isSupersetOf( IndexDescriptor other )
     {
      // The duplicates flag is not compared. Example: an unordered index on Object.x covers an
      // ordered one on String.x, but the reverse does not hold.
      if( elementclass.isAssignableFrom( other.elementclass )
          && pathstring.equals( other.pathstring )
          && ( !isOrdered || other.isOrdered )
        )
        return true;

       // else-- no match
       return false;
     }

     /**
      * readObject must read in the same order: path, class name, ordered, duplicates. The class is
      * stored by name only.
      */
     private void writeObject (ObjectOutputStream out) throws IOException
     {
         out.writeUTF( pathstring );
         out.writeUTF( elementclass.getName() );
         out.writeBoolean( isOrdered );
         out.writeBoolean( allowsDuplicates );
     }

     private void readObject (ObjectInputStream in)
       throws IOException, ClassNotFoundException
     {
         pathstring = in.readUTF();
         String classString = in.readUTF();
         try { elementclass = Utilities.findClass(classString); }
         catch (ClassNotFoundException e) {
           // A missing class is reported as IndexException rather than ClassNotFoundException.
           throw new IndexException("Class not found: " + classString);
         }
         isOrdered = in.readBoolean();
         allowsDuplicates = in.readBoolean();
     }

}
