/*
 * Helpers for XML signature and encryption work. They serialize a DOM document to bytes and parse
 * bytes back into a namespace-aware document through the platform's secure factories. They select
 * nodes by XPath, with the "dsig" prefix bound to the XML Signature namespace. They also mark an
 * element's id attribute so the element can be referenced. validateXpathInDocument combines
 * getElements with checks that the expression is absolute and matches a single element.
 */
package com.garletia.modules.cryptography.internal.xml;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.core.api.util.xmlsecurity.XMLSecureFactories;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{

    public static final String NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION = "No element was found with the given elementPath. If your expression is right, this could be a (failed) attempt at xml signature wrapping attack.";
    public static final String MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION = "More than one element were found with the given elementPath but only one is allowed";
    public static final String MORE_THAN_ONE_SIGNATURE_FOUND = "More than one signature was found in the xml source. Try to target the desired one with the elementPath attribute.";
    /**
     * Default id attribute name, also matched case-insensitively against existing attributes.
     */
    private static final String ID = "id";


    /**
     * Binds only the prefix "dsig", in any letter case, to the XML Signature namespace. Every
     * other prefix and namespace is unbound.
     */
    private static final NamespaceContext NAMESPACE_CONTEXT = new NamespaceContext() {
        //Gets the uri for the given prefix.
        public String getNamespaceURI(String prefix) {
            return prefix.equalsIgnoreCase("dsig") ? "http://www.w3.org/2000/09/xmldsig#" : null;
        }

        //Gets the prefix for the given uri.
        public String getPrefix(String namespaceURI) {
            return namespaceURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#") ? "dsig" : null;
        }

        //Gets a list of all prefixes for the given uri.
        public Iterator getPrefixes(String namespaceURI) {
            return namespaceURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#") ?
                    Arrays.asList("dsig").iterator() :
                    Collections.emptyList().iterator();
        }
    };

    /**
     * Serializes the whole document to bytes. Indentation is switched off so the output adds no
     * whitespace that would change the serialized content.
     */
    public static byte[] createXmlUsing(Document doc) {
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);
            // The secure factories from the platform are used for both serializing and parsing.
            TransformerFactory transformerFactory = XMLSecureFactories.createDefault().getTransformerFactory();
            Transformer trans = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            trans.setOutputProperty(OutputKeys.INDENT, "no");
            trans.transform(source, result);

            return bos.toByteArray();
        }catch (Exception e){
            // Any failure is wrapped in an unchecked exception.
            throw new RuntimeException("Could not build signed org.mule.security.encryption.xml",e);
        }
    }

    public static Document documentBasedOnThe(byte[] xml)
    {
        try {
            DocumentBuilderFactory factory = XMLSecureFactories.createDefault().getDocumentBuilderFactory();
            // Namespace awareness is needed so that "dsig:" prefixed XPath steps match signature
            // elements.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(xml));

            //Normalize text representation
            // join all adjacent nodes that are of Node.TEXT_NODE type,
            document.normalize();
            return document;
        }catch (Exception e){
            throw new RuntimeException("Could not create signed Document",e);
        }

    }


    /**
     * Gets the NodeList selected by xpath expression on document. If the expression is empty or blank
     * then a NodeList with the element for the document is  returned
     *
     * @param xpathExpr The XPath expression for finding the XML element to be encrypted.
     * @return NodeList with selected nodes
     */
    public static NodeList getElements(String xpathExpr, Document document) throws ModuleException
    {
        try
        {
            // A new XPath object is built on each call, because XPath instances are not
            // thread-safe.
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();

            xpath.setNamespaceContext(NAMESPACE_CONTEXT);


            NodeList result;
            // A blank or null expression skips XPath entirely and selects the document element.
            if (!StringUtils.isBlank(xpathExpr))
            {
                XPathExpression expr = xpath.compile(xpathExpr);
                result = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
                // A valid expression that matches nothing is reported as a PARAMETERS error, so a
                // non-blank expression never yields an empty list.
                if (result.getLength() == 0)
                {
                    throw new ModuleException(createStaticMessage("No XML nodes selected"), CryptoErrors.PARAMETERS);
                }
            }
            else
            {
                result = new SingleNodeSet(document.getDocumentElement());
            }

            return result;
        }
        catch (XPathExpressionException e)
        {
            // Compilation and evaluation errors are both reported as PARAMETERS errors that name
            // the expression.
            String message = String.format("Error evaluating Xpath expression '%s'", xpathExpr);
            throw new ModuleException(createStaticMessage(message), CryptoErrors.PARAMETERS, e);
        }
    }

    /**
     * Returns the name of the first attribute that equals "id" ignoring case, keeping its own
     * spelling, for example "ID" or "Id". If no attribute matches, it returns "id".
     */
    public static String getIDAttributeName(Element element){

        List<Node> attributes = NodeListUtils.toList(element.getAttributes());

        Optional<String> foundName = attributes
                .stream()
                .map(Node::getNodeName)
                .filter(attrName->attrName.equalsIgnoreCase(ID))
                .findFirst();

        if(foundName.isPresent()){
            return foundName.get();
        }else{
            return ID;
        }

    }

    /**
     * getAttribute returns "" when the attribute is absent, so a missing or empty attribute gets a
     * random UUID while an existing value is kept. Marking the attribute as an ID lets the element
     * be found by id lookups such as getElementById.
     */
    public static void setAttributeAsIdCreatingIfNotFound(Element element,String attributeName){

        String currentValue = element.getAttribute(attributeName);

        if(currentValue.equals("")){
            element.setAttribute(attributeName, UUID.randomUUID().toString());
        }

        element.setIdAttribute(attributeName, true);
    }

    /*
        Via this method we make sure xpath expression does resolve.
     */
    public static Element validateXpathInDocument(Document document, String expression) {

        // Accepts only absolute paths that start with a single slash. For example, "/root/child"
        // passes, while "//child" and "child" are rejected.
        if (!expression.startsWith("//") && expression.startsWith("/")) {

            NodeList nodeList = getElements(expression, document);


            if(nodeList.getLength() == 0){
                throw new IllegalStateException(NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION);
            }else if(nodeList.getLength()>1){
                // More than one match is rejected, so the caller always gets exactly one element.
                throw new IllegalStateException(MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION);
            }

            // The single match is cast to Element, so the expression must select an element rather
            // than an attribute or text node.
            return (Element)nodeList.item(0);
        }else {
            String message = String.format("The provided xpath expression '%s' is not absolute",expression);
            throw new IllegalStateException(message);
        }

    }

}
