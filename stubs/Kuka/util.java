// Stand-in for the host's Kuka.util class, which can't be had: MotomanUploader only creates
// one and calls none of its members.
package Kuka;

public class util
{
}
