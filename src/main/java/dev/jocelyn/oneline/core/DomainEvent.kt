package dev.jocelyn.oneline.core

/**
 * 所有领域事件的公共类型。每个 slice 贡献自己的事件类型。
 */
interface DomainEvent
