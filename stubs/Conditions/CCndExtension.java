// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package Conditions;

public class CCndExtension
{
}
