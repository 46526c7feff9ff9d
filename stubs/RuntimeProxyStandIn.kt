// Stand-in for the mini-app runtime's proxy components, for the tests and the example only: just
// enough for the generated slot classes to compile and load.
package com.zenderel.runtime.proxy

open class ProxyActivity

open class RuntimeService

open class RuntimeReceiverService

open class RuntimeProviderService

open class RuntimeTaskSentinelService
