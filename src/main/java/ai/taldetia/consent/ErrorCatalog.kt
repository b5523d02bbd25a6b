package ai.taldetia.consent

// The closed set of error codes the SDK can report, each paired with its doc text.
val ERROR_CATALOG: List<ErrorCatalogEntry> = listOf(
    ErrorCatalogEntry(code = "MINOR_TRACKING_BLOCKED", doc = "Tracking/analytics consent is disabled for a verified minor and cannot be granted."),
    ErrorCatalogEntry(code = "NOTICE_NOT_PUBLISHED", doc = "The referenced notice exists but is not in a published state."),
    ErrorCatalogEntry(code = "ALREADY_CONSENTED", doc = "A consent decision already exists for this (user, notice, purpose) and the request would duplicate it."),
    ErrorCatalogEntry(code = "NOT_ASSOCIATED_WITH_ORG", doc = "The authenticated principal does not belong to the organization the request targets."),
    ErrorCatalogEntry(code = "INVALID_STATUS_TRANSITION", doc = "The requested status change is not a valid transition from the resource's current status."),
    ErrorCatalogEntry(code = "SDK_VERSION_UNSUPPORTED", doc = "The calling SDK's version is below the server's configured minimum-supported floor (ADR-002 D6)."),
    ErrorCatalogEntry(code = "NOT_FOUND", doc = "The requested resource does not exist or is not visible to the authenticated principal."),
    ErrorCatalogEntry(code = "UNAUTHORIZED", doc = "The request is missing valid authentication or the credential does not grant access to this resource."),
    ErrorCatalogEntry(code = "RATE_LIMITED", doc = "The request was rejected because the caller exceeded a rate limit."),
    ErrorCatalogEntry(code = "VALIDATION_ERROR", doc = "The request failed validation and no more specific code applies; the human-readable error message has details."),
    ErrorCatalogEntry(code = "SCOPE_INSUFFICIENT", doc = "The agent credential's granted scopes do not cover the requested tool or resource."),
    ErrorCatalogEntry(code = "TOOL_NOT_AVAILABLE", doc = "The requested MCP tool does not exist or is not exposed by the current catalog version."),
    ErrorCatalogEntry(code = "ORG_DISABLED", doc = "The organization has disabled agent access; no agent credential for it can authenticate."),
    ErrorCatalogEntry(code = "APPROVAL_REQUIRED", doc = "The proposed change was accepted into the approval inbox and requires human review before it takes effect."),
    ErrorCatalogEntry(code = "APPROVAL_BACKLOG_FULL", doc = "The organization's pending-approval inbox is at capacity and cannot accept another proposal."),
    ErrorCatalogEntry(code = "PROPOSAL_EXPIRED", doc = "The referenced proposal's TTL has elapsed and it can no longer be approved or rejected."),
    ErrorCatalogEntry(code = "SECOND_REVIEWER_REQUIRED", doc = "The proposal requires a second reviewer and the acting principal is the sole available reviewer without an acknowledgement."),
    ErrorCatalogEntry(code = "PROPOSAL_ALREADY_REVIEWED", doc = "The referenced proposal has already been approved or rejected and cannot be reviewed again."),
    ErrorCatalogEntry(code = "DATA_VOLUME_EXCEEDED", doc = "The requested read would return more data than the agent surface's per-call volume cap allows."),
    ErrorCatalogEntry(code = "PLAN_LIMIT_REACHED", doc = "The organization's subscription plan limit for this resource has been reached."),
    ErrorCatalogEntry(code = "AGENT_WRITE_BLOCKED", doc = "The agent credential attempted a write operation outside its permitted risk class."),
)
