/*
 * Hands each emitted list of tenant links to the linked-member handler, suspending while it
 * collects.
 */
package im.app

internal suspend fun AccountSession.observeTenantLinks() {
    tenantLinks.collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_TENANT_LINKS))
}
