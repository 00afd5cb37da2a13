/*
 * Collects elements from one or more enumerations into a Vector and hands them out again in
 * insertion order. It keeps its own read position, separate from the Vector contents.
 */
package org.torlaren.filemanager;

import java.util.Enumeration;
import java.util.Vector;

//基于Vector实现的枚举类，可追加其他枚举的元素
class ParameterEnum<E> //可以枚举元素类
extends Vector<E> //枚举功能采用Vector实现
implements Enumeration<E>
{

    private static final long serialVersionUID = 4859973298828715379L;
    /**
     * Index of the next element to return; it only grows, so the object can be read through once.
     */
    private int pos = 0;

    public ParameterEnum(Enumeration<E> en) {
        this.addEnumeration(en);
    }

    public void addEnumeration(Enumeration<E> en) {
        while (en.hasMoreElements())
            this.addElement(en.nextElement());
    }

    @Override
    public boolean hasMoreElements() {
        // Checked against the live element count, so elements added by addEnumeration after
        // reading began are still returned.
        return this.pos < this.elementCount;
    }

    @Override
    public E nextElement() {
        // Calling this past the end makes elementAt throw ArrayIndexOutOfBoundsException rather
        // than NoSuchElementException.
        Object o = this.elementAt(this.pos);
        this.pos++;
        return (E) o;
    }

}
