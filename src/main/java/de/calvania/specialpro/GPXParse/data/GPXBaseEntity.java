/*
 * Writes indented XML tags to a PrintStream for the GPX entity classes that extend it. openXmlTag
 * and closeXmlTag print one tab per depth level, the tag, and an optional newline.
 * putStringValueInXmlIfNotNull combines the two so that a CDATA-wrapped value sits on a single
 * line.
 */
package de.calvania.specialpro.GPXParse.data;

import java.io.PrintStream;

/**
 * Базовый класс сущностей GPX (не точек): методы записи xml-тэгов.
 */
public abstract class GPXBaseEntity
{
    /**
     * Открыть тэг xml
     * @param tagName Строка имени тэга
     * @param targetOutput печатная поверхность для записи.
     * @param inlineEnd Перевод строки после тэга
     * @param depth Глубина тэга для отступа
     */
    protected void openXmlTag(String tagName, PrintStream targetOutput, boolean inlineEnd, int depth)
    {
        putIndent(targetOutput, depth);
        targetOutput.print("<" + tagName + ">");
        // When inlineEnd is false the cursor stays on the tag's line, so a value and its closing
        // tag can follow directly after it.
        if(inlineEnd) putNewLine(targetOutput);
    }

    /**
     * Закрыть тэг xml
     * @param tagName Строка имени тэга
     * @param targetOutput печатная поверхность для записи.
     * @param inlineEnd Перевод строки после закрывающего тэга
     * @param depth Глубина тэга для отступа
     */
    protected void closeXmlTag(String tagName, PrintStream targetOutput, boolean inlineEnd, int depth)
    {
        putIndent(targetOutput, depth);
        targetOutput.print("</" + tagName + ">");
        if(inlineEnd) putNewLine(targetOutput);
    }

    /**
     * Поместить строку в Xml (в секции CDATA), закрыть тэг и перевести строку
     * @param tagName Строка имени тэга
     * @param value, если null - ничего не делается
     * @param targetOutput печатная поверхность для записи.
     * @param depth Глубина тэга для отступа
     */
    protected void putStringValueInXmlIfNotNull(String tagName, String value, PrintStream targetOutput, int depth)
    {
        if(value == null) return;
        openXmlTag(tagName, targetOutput, false, depth);
        // "]]>" внутри значения разбивается на две секции CDATA
        targetOutput.print("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        // Depth 0 is used because the closing tag follows the value on the same line. At depth 2
        // the whole output is two tabs, then <name><![CDATA[x]]></name>, then a newline.
        closeXmlTag(tagName, targetOutput, true, 0);
    }

    /**
     * The loop prints nothing for a depth of 0 or less.
     */
    private void putIndent(PrintStream targetOutput, int depth)
    {
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }
    }

    private void putNewLine(PrintStream targetOutput)
    {
        targetOutput.print("\n");
    }
}
