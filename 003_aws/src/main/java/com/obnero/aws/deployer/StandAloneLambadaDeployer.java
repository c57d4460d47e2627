/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.obnero.aws.deployer;

public class StandAloneLambadaDeployer
{
}
