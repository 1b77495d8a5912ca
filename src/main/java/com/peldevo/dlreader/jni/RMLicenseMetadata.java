package com.peldevo.dlreader.jni;

//The licence metadata of a document, as RMBook.getMetadataForLicenses returns it
public class RMLicenseMetadata
{
}
