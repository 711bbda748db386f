// Stand-in for the host's enumerated types, which can't be had: MotomanUploader imports the
// class and uses none of its members.
package com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools;

public class DNBIgpOlpUploadEnumeratedTypes
{
}
