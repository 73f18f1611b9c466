/*
 * Pretty-prints an XML string on a Callable. The input is trimmed and flattened, parsed with
 * dom4j, written back with four-space indentation and UTF-8 encoding, and then stripped of blank
 * lines. Null or empty input is returned as is.
 */
package com.brabevex.common.util;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.Callable;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

final class XmlFormatTask implements Callable {

	final String input;

	XmlFormatTask(String input) {
		this.input = input;
		
	}

	@Override
	public final Object call() throws Exception {
		if (!Strings.isNullOrEmpty(input)) {
			// Removing line breaks first lets the pretty printer lay out the whole document afresh
			// instead of mixing in the input's own line structure.
			final String normalizedXml = TextUtils.removeLineBreaks(input.trim());
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndentSize(4);
			// The XML declaration is written only when the input already had one, so "<a/>" stays
			// without a "<?xml ...?>" header.
			format.setSuppressDeclaration(!normalizedXml.startsWith("<?xml "));
			format.setEncoding("UTF-8");
			// parse without resolving external entities or loading external DTDs
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(normalizedXml));
			StringWriter stringWriter = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(stringWriter, format);
			xmlWriter.write(document);
			final String indentedXml = stringWriter.toString();
			// The writer can leave whitespace-only lines between elements; removeBlankLines drops
			// them from the final text.
			return TextUtils.removeBlankLines(indentedXml);
		}
		return input;
	}

}
